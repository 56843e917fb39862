#!/usr/bin/env python3
"""Stand-in for Theta Chat's own HTTP backend (the paths of beans/RemoteMethods), on this machine.

Listens on localhost:8090 and does the work the app's callers expect: accounts, verification
codes, XMPP accounts created and changed in ejabberd (through ejabberdctl), device binding and
the RSA-encrypted XMPP password, contacts, user IDs, secured chats, last presence, reads and
deletes in ejabberd's mod_mam archive (SQLite), and file transfer.
There is no SMS gateway: every code it sends is written to its output as "CODE <phone> <code>"
(stubs/servers.sh puts that output in $THETACHAT_SERVERS_DIR/backend/backend.log).
Every answer is a JSON object whose "result" is "success" or one of the app's error values.
Started by stubs/servers.sh; state lives in $THETACHAT_SERVERS_DIR (default /tmp/thetachat-servers).
"""

import base64
import email.parser
import email.policy
import hashlib
import inspect
import json
import os
import re
import secrets
import sqlite3
import subprocess
import sys
import tempfile
import threading
import time
import traceback
import urllib.parse
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape, quoteattr

DATA = os.environ.get('THETACHAT_SERVERS_DIR', '/tmp/thetachat-servers')
DOMAIN = 'localhost'                      # the XMPP domain, util.Mode.SERVER
PORT = 8090
DB_PATH = os.path.join(DATA, 'backend', 'backend.db')
FILES = os.path.join(DATA, 'backend', 'files')
MAM_DB = os.path.join(DATA, 'spool', 'ejabberd.db')
CTL = os.path.join(DATA, 'ejabberdctl')
ADMIN_JID = 'admin@' + DOMAIN
MIN_VERSION = (0, 3, 5)                   # oldest app version served without an upgrade
CODE_TTL = 30 * 60                        # seconds a verification code stays valid
FILE_LIMIT = 5 * 1024 * 1024              # DropBoxHandler.FILE_SIZE_LIMIT
PAGE = 20                                 # archive rows per page
PHONE_RE = re.compile(r'\d{6,20}')
USERID_RE = re.compile(r'[-a-z0-9_()\[\]]+')
HASH_RE = re.compile(r'[0-9A-F]{40}')
FILE_KEY_RE = re.compile(r'[A-Za-z0-9._-]+')

SCHEMA = """
CREATE TABLE IF NOT EXISTS account (id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT UNIQUE,
    username TEXT UNIQUE, userid TEXT UNIQUE, pass TEXT, pass_created INTEGER,
    invite TEXT NOT NULL DEFAULT '', dvc_id TEXT, pubkey TEXT, lastseen INTEGER, ver TEXT);
CREATE TABLE IF NOT EXISTS request (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, phone TEXT,
    reg_phone TEXT, code TEXT, reg_code TEXT, created INTEGER, used INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS contact (owner INTEGER, number TEXT, UNIQUE (owner, number));
CREATE TABLE IF NOT EXISTS userid_contact (owner INTEGER, target INTEGER, UNIQUE (owner, target));
CREATE TABLE IF NOT EXISTS secured_chat (thread TEXT PRIMARY KEY, user_a INTEGER, user_b INTEGER,
    salt TEXT, title TEXT, type INTEGER, message TEXT, hmac TEXT,
    removed INTEGER NOT NULL DEFAULT 0, created INTEGER);
CREATE TABLE IF NOT EXISTS file (key TEXT PRIMARY KEY, owner INTEGER, name TEXT, size INTEGER,
    created INTEGER);
"""

LOCK = threading.Lock()
db = None


def log(line):
    print(line, flush=True)


class Answer(Exception):
    """Ends a request early with this result value."""

    def __init__(self, result):
        super().__init__(result)
        self.result = result


def ok(**fields):
    return dict(result='success', **fields)


def sha1(text):
    return hashlib.sha1(text.encode('utf-8')).hexdigest().upper()


def now_ms():
    return int(time.time() * 1000)


def ctl(*args):
    """Runs ejabberdctl for this node; returns (ok, output)."""
    r = subprocess.run([CTL, *args], capture_output=True, text=True, timeout=120)
    return r.returncode == 0, (r.stdout + r.stderr).strip()


def openssl(args, data):
    return subprocess.run(['openssl', *args], input=data, capture_output=True).returncode == 0


def pubkey(text):
    """The app's public key (Base64 X.509 SubjectPublicKeyInfo, with line breaks) without
    whitespace, or None when it is not an RSA public key."""
    b64 = ''.join((text or '').split())
    try:
        der = base64.b64decode(b64, validate=True)
    except ValueError:
        return None
    if not der or not openssl(['rsa', '-pubin', '-inform', 'DER', '-noout'], der):
        return None
    return b64


def rsa_encrypt(key_b64, text):
    """Base64 of RSA/ECB/PKCS1Padding encryption of text under the app's public key, as
    CryptoUtils.decrypt reads it."""
    with tempfile.NamedTemporaryFile(suffix='.der') as f:
        f.write(base64.b64decode(key_b64))
        f.flush()
        r = subprocess.run(['openssl', 'pkeyutl', '-encrypt', '-pubin', '-keyform', 'DER',
                            '-inkey', f.name, '-pkeyopt', 'rsa_padding_mode:pkcs1'],
                           input=text.encode('utf-8'), capture_output=True, check=True)
    return base64.b64encode(r.stdout).decode()


def one(sql, *args):
    return db.execute(sql, args).fetchone()


def account_by(column, value):
    return one('SELECT * FROM account WHERE %s = ?' % column, value)


def valid_phone(phone):
    return PHONE_RE.fullmatch(phone or '') is not None


def hasinvite(acc):
    return '1' if acc['invite'] else '0'


def userid_arg(text):
    """User IDs arrive URL-encoded, at times twice."""
    for _ in range(2):
        if '%' in text:
            text = urllib.parse.unquote(text)
    return text


def invite_arg(p):
    inv = p.get('invitecode', '')
    if inv and not HASH_RE.fullmatch(inv):
        raise Answer('p:invalid-invitecode')
    return inv


def account_by_jid(jid, password):
    if not jid:
        raise Answer('p:no-jid')
    user, _, domain = jid.partition('/')[0].partition('@')
    acc = account_by('username', user) if domain == DOMAIN else None
    if acc is None:
        raise Answer('p:invalid-jid')
    if password != acc['pass']:
        raise Answer('p:wrong-password')
    return acc


def account_by_user(username, password):
    acc = account_by('username', username)
    if acc is None:
        raise Answer('no-user')
    if password != acc['pass']:
        raise Answer('p:wrong-password')
    return acc


def new_code():
    return '%05d' % secrets.randbelow(100000)


def new_request(kind, phone, reg_phone=None):
    code = new_code()
    reg_code = new_code() if reg_phone else None
    cur = db.execute('INSERT INTO request (kind, phone, reg_phone, code, reg_code, created) '
                     'VALUES (?, ?, ?, ?, ?, ?)', (kind, phone, reg_phone, code, reg_code, int(time.time())))
    log('CODE %s %s' % (phone, code))
    if reg_phone:
        log('CODE %s %s' % (reg_phone, reg_code))
    return cur.lastrowid


def take_request(req_id, kinds, code):
    """The open request req_id of one of kinds whose code matches; answers the app's vc:/req:
    errors otherwise."""
    if not req_id.isdigit():
        raise Answer('req:invalid')
    req = one('SELECT * FROM request WHERE id = ?', int(req_id))
    if req is None:
        raise Answer('req:not-exist')
    if req['kind'] not in kinds:
        raise Answer('req:invalid')
    if req['used']:
        raise Answer('vc:verified')
    if time.time() - req['created'] > CODE_TTL:
        raise Answer('vc:expired')
    if not code or not code.isdigit():
        raise Answer('vc:invalid')
    if code != req['code']:
        raise Answer('vc:not-match')
    return req


def device_key(p):
    key = pubkey(p.get('token'))
    if key is None:
        raise Answer('token:invalid')
    return key


def bind_device(acc_id, p, key):
    db.execute('UPDATE account SET dvc_id = ?, pubkey = ? WHERE id = ?', (p.get('dvcId', ''), key, acc_id))


def set_password(acc, hash_):
    if not HASH_RE.fullmatch(hash_ or ''):
        raise Answer('pass:wrong')
    done, out = ctl('change_password', acc['username'], DOMAIN, hash_)
    if not done:
        log('change_password %s failed: %s' % (acc['username'], out))
        raise Answer('s:server-error')
    db.execute('UPDATE account SET pass = ?, pass_created = 1 WHERE id = ?', (hash_, acc['id']))


def create_account(phone, code, key, p, pass_created):
    if account_by('phone', phone):
        raise Answer('reg:existed')
    acc_id = db.execute('INSERT INTO account (phone, pass, pass_created) VALUES (?, ?, ?)',
                        (phone, sha1(code), pass_created)).lastrowid
    username = 'u%d' % acc_id
    done, out = ctl('register', username, DOMAIN, sha1(code))
    if not done:
        db.execute('DELETE FROM account WHERE id = ?', (acc_id,))
        log('register %s failed: %s' % (username, out))
        raise Answer('s:server-error')
    db.execute('UPDATE account SET username = ? WHERE id = ?', (username, acc_id))
    bind_device(acc_id, p, key)
    announce_friend(phone, username)
    return username


def noccode_prefix(number, own_phone, phone):
    """The country code that makes the uploaded number (stored without it, maybe with a leading
    0) equal to phone, if that country code is also the owner's; else None."""
    local = number.lstrip('0')
    if len(local) < 6 or local == phone or not phone.endswith(local):
        return None
    cc = phone[:len(phone) - len(local)]
    return cc if len(cc) <= 3 and own_phone.startswith(cc) else None


def announce_friend(phone, username):
    """Tells every account whose uploaded contacts hold phone that it joined (the FriendJoined
    extension, sent from the admin account; ServerService reads it)."""
    notices = {}
    for row in db.execute('SELECT a.username, a.phone, c.number FROM contact c JOIN account a '
                          'ON a.id = c.owner WHERE a.username IS NOT NULL AND a.phone != ? '
                          'AND (c.number = ? OR ? LIKE \'%\' || ltrim(c.number, \'0\'))',
                          (phone, phone, phone)):
        if row['number'] == phone:
            notices[row['username']] = ''
        elif noccode_prefix(row['number'], row['phone'], phone) is not None:
            notices.setdefault(row['username'], row['number'])
    for to, ori in notices.items():
        stanza = ("<message type='chat' id='fj-%s'><joined xmlns='urn:ccping:friend-joined' user=%s phone=%s%s/>"
                  "</message>" % (secrets.token_hex(8), quoteattr(username), quoteattr(phone),
                                  ' oriphone=' + quoteattr(ori) if ori else ''))
        threading.Thread(target=send_stanza, args=(to + '@' + DOMAIN, stanza)).start()


def send_stanza(to, stanza):
    done, out = ctl('send_stanza', ADMIN_JID, to, stanza)
    log('FRIEND-JOINED %s %s%s' % (to, stanza, '' if done else ' failed: ' + out))


# ----------------------------------------------------------------------------- endpoints

def version(p, ver):
    try:
        given = tuple(int(x) for x in ver.split('.'))
    except ValueError:
        raise Answer('req:invalid')
    return ok() if given >= MIN_VERSION else {'result': 'upgrade'}


def register_request(p, phone):
    if not valid_phone(phone):
        raise Answer('reg:invalid')
    if account_by('phone', phone):
        raise Answer('reg:existed')
    return ok(reqId=new_request('register', phone))


def register_confirm(p, req_id):
    req = take_request(req_id, ('register',), p.get('verifyCode'))
    username = create_account(req['phone'], req['code'], device_key(p), p, 1 if p.get('ver') == '2' else 0)
    db.execute('UPDATE request SET used = 1 WHERE id = ?', (req['id'],))
    return ok(username=username)


def change_request(p, phone):
    if not valid_phone(phone):
        raise Answer('p:invalid')
    if not account_by('phone', phone):
        raise Answer('p:not-exist')
    return ok(reqId=new_request('change', phone))


def change_confirm(p, req_id):
    req = take_request(req_id, ('change',), p.get('verifyCode'))
    acc = account_by('phone', req['phone'])
    if acc is None:
        raise Answer('req:not-change')
    bind_device(acc['id'], p, device_key(p))
    db.execute('UPDATE request SET used = 1 WHERE id = ?', (req['id'],))
    return ok(username=acc['username'])


def change_with_pass(p, phone):
    acc = account_by('phone', phone)
    if acc is None:
        raise Answer('p:not-exist')
    if not acc['pass_created']:
        raise Answer('pass:not-create')
    if p.get('hash') != acc['pass']:
        raise Answer('pass:not-match')
    bind_device(acc['id'], p, device_key(p))
    return ok(username=acc['username'])


def attach_request(p, new_phone):
    reg_phone = p.get('regPhone', '')
    if not valid_phone(new_phone):
        raise Answer('new:invalid')
    if not valid_phone(reg_phone):
        raise Answer('reg:invalid')
    if account_by('phone', new_phone):
        raise Answer('new:existed')
    if not account_by('phone', reg_phone):
        raise Answer('reg:not-exist')
    return ok(reqId=new_request('attach', new_phone, reg_phone), action='confirm')


def attach_confirm(p, req_id):
    if not req_id.isdigit():
        raise Answer('req:invalid')
    req = one('SELECT * FROM request WHERE id = ?', int(req_id))
    if req is None:
        raise Answer('req:not-exist')
    if req['kind'] != 'attach':
        raise Answer('req:not-attach')
    if req['used']:
        raise Answer('vc:verified')
    if time.time() - req['created'] > CODE_TTL:
        raise Answer('vc:expired')
    if not p.get('vc', '').isdigit():
        raise Answer('newvc:invalid')
    if not p.get('regvc', '').isdigit():
        raise Answer('regvc:invalid')
    if p['vc'] != req['code'] or p['regvc'] != req['reg_code']:
        raise Answer('vc:not-match')
    acc = account_by('phone', req['reg_phone'])
    if acc is None:
        raise Answer('p-req:not-exist')
    if acc['pass_created']:
        raise Answer('pass:created')
    if account_by('phone', req['phone']):
        raise Answer('new:existed')
    key = device_key(p)
    db.execute('UPDATE account SET phone = ? WHERE id = ?', (req['phone'], acc['id']))
    bind_device(acc['id'], p, key)
    db.execute('UPDATE request SET used = 1 WHERE id = ?', (req['id'],))
    return ok(username=acc['username'])


def password_request(p, phone):
    if not valid_phone(phone):
        raise Answer('p:invalid')
    acc = account_by('phone', phone)
    if acc is None:
        raise Answer('p:not-exist')
    create = p.get('create') == 'true'
    if create and acc['pass_created']:
        raise Answer('pass:created')
    return ok(reqId=new_request('create' if create else 'forgot', phone))


def password_confirm(p, req_id):
    req = take_request(req_id, ('create', 'forgot'), p.get('verifyCode'))
    acc = account_by('phone', req['phone'])
    if acc is None:
        raise Answer('p:not-exist')
    set_password(acc, p.get('hash'))
    db.execute('UPDATE request SET used = 1 WHERE id = ?', (req['id'],))
    return ok(username=acc['username'])


def password_change(p, phone):
    acc = account_by('phone', phone)
    if acc is None:
        raise Answer('p:not-exist')
    if not acc['pass_created']:
        raise Answer('pass:not-created')
    if p.get('curPass') != acc['pass']:
        raise Answer('pass:wrong')
    set_password(acc, p.get('newPass'))
    return ok()


def login_query(p, phone):
    acc = account_by('phone', phone)
    if acc is None:
        raise Answer('token:not-exist')
    key = device_key(p)
    if key != acc['pubkey']:
        raise Answer('token:wrong')
    return ok(username=acc['username'], userid=acc['userid'] or '', hasinvitecode=hasinvite(acc),
              token=rsa_encrypt(key, acc['pass']))


def account_info(p, phone):
    acc = account_by('phone', phone)
    if acc is None:
        raise Answer('p:not-exist')
    return ok(username=acc['username'], userid=acc['userid'] or '', hasinvitecode=hasinvite(acc))


def add_userid(p, jid, userid):
    acc = account_by_jid(jid, p.get('password'))
    userid = userid_arg(userid)
    if not userid:
        raise Answer('p:no-userid')
    if not USERID_RE.fullmatch(userid) or acc['userid'] not in (None, userid):
        raise Answer('p:invalid-userid')
    invite = invite_arg(p)
    taken = one('SELECT id FROM account WHERE (userid = ? OR username = ?) AND id != ?', userid, userid, acc['id'])
    if taken:
        raise Answer('s:userid-username-exists')
    db.execute('UPDATE account SET userid = ?, invite = ? WHERE id = ?', (userid, invite, acc['id']))
    return ok()


def update_invite(p, jid, userid=''):
    acc = account_by_jid(jid, p.get('password'))
    db.execute('UPDATE account SET invite = ? WHERE id = ?', (invite_arg(p), acc['id']))
    return ok()


def phones_by_userid(p, userid):
    userid = userid_arg(userid)
    if not userid:
        raise Answer('p:no-userid')
    rows = db.execute('SELECT phone FROM account WHERE userid = ? OR username = ?', (userid, userid)).fetchall()
    if not rows:
        raise Answer('no-user')
    return ok(list=[r['phone'] for r in rows])


def userid_of(p, username):
    acc = account_by('username', username)
    if acc is None:
        raise Answer('no-user')
    if not acc['userid']:
        raise Answer('p:no-userid')
    return ok(userid=acc['userid'])


def userids_of(p):
    pairs = []
    for name in p.get('usernames', '').split(','):
        acc = account_by('username', name)
        if acc is not None and acc['userid']:
            pairs.append([name, acc['userid']])
    return ok(list=pairs)


def add_by_userid(p, target, user, password):
    acc = account_by_user(user.partition('@')[0], password)
    friend = account_by('userid', userid_arg(target))
    if friend is None or friend['username'] is None:
        raise Answer('no-user')
    if friend['id'] == acc['id']:
        raise Answer('u:invalid-userinfo')
    if friend['invite'] and p.get('invitecode') != friend['invite']:
        raise Answer('p:invalid-invitecode')
    if one('SELECT 1 FROM userid_contact WHERE owner = ? AND target = ?', acc['id'], friend['id']):
        raise Answer('c:contact-exists')
    db.execute('INSERT INTO userid_contact VALUES (?, ?)', (acc['id'], friend['id']))
    return ok(username=friend['username'], phone=friend['phone'], userid=friend['userid'])


def contact_send(p, phone):
    acc = account_by('phone', phone)
    if acc is None:
        raise Answer('p:not-exist')
    numbers = p.get('plist', '').split(',') if p.get('plist') else []
    names = []
    for number in numbers:
        db.execute('INSERT OR IGNORE INTO contact VALUES (?, ?)', (acc['id'], number))
        friend = account_by('phone', number)
        names.append(friend['username'] if friend and friend['username'] and friend['id'] != acc['id'] else '')
    return ok(list=names)


def chat_list(p, phone):
    """Every app user among the caller's uploaded numbers (list: phone, username, priority,
    userid), those found only by adding the caller's country code (noccodelist: phone,
    username, number as uploaded, priority, userid), and those added by user ID (priority 1).
    Always the whole set; n and u name the newest account the answer took into account."""
    acc = account_by('phone', phone)
    if acc is None:
        raise Answer('p:not-exist')
    flat, noccode = [], []
    users = db.execute('SELECT * FROM account WHERE username IS NOT NULL AND id != ?', (acc['id'],)).fetchall()
    by_phone = {u['phone']: u for u in users}
    for (number,) in db.execute('SELECT number FROM contact WHERE owner = ?', (acc['id'],)).fetchall():
        if number in by_phone:
            u = by_phone[number]
            flat += [u['phone'], u['username'], 0, u['userid'] or '']
        elif p.get('noccode') == 'true':
            for u in users:
                if noccode_prefix(number, acc['phone'], u['phone']) is not None:
                    noccode += [u['phone'], u['username'], number, 0, u['userid'] or '']
    for u in db.execute('SELECT a.* FROM userid_contact c JOIN account a ON a.id = c.target '
                        'WHERE c.owner = ?', (acc['id'],)):
        flat += [u['phone'], u['username'], 1, u['userid'] or '']
    newest = one('SELECT max(id) AS n FROM account WHERE username IS NOT NULL')['n'] or 0
    return ok(list=flat, noccodelist=noccode, n=newest, u='u%d' % newest)


def secured_row(chat):
    a = account_by('id', chat['user_a'])
    b = account_by('id', chat['user_b'])
    return [a['username'], b['username'], chat['thread'], chat['salt'], chat['title'],
            a['phone'], b['phone'], a['userid'] or '', b['userid'] or '',
            chat['type'], chat['message'], chat['hmac']]


def secured_create(p, username):
    acc = account_by_user(username, p.get('password'))
    peer = account_by('username', p.get('target', ''))
    if peer is None:
        raise Answer('no-user')
    if not (p.get('token') and p.get('message') and p.get('hmac')):
        raise Answer('req:invalid')
    thread = 't-' + secrets.token_hex(12)
    db.execute('INSERT INTO secured_chat (thread, user_a, user_b, salt, title, type, message, hmac, created) '
               'VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)',
               (thread, acc['id'], peer['id'], p['token'], p.get('title', ''), int(p.get('ver') or 0),
                p['message'], p['hmac'], now_ms()))
    return ok(thread=thread)


def secured_by_users(p, username):
    acc = account_by_user(username, p.get('password'))
    peer = account_by('username', p.get('target', ''))
    chat = peer and one('SELECT * FROM secured_chat WHERE removed = 0 AND ((user_a = ? AND user_b = ?) '
                        'OR (user_a = ? AND user_b = ?)) ORDER BY created DESC',
                        acc['id'], peer['id'], peer['id'], acc['id'])
    if not chat:
        raise Answer('thread:not-exist')
    return ok(list=secured_row(chat))


def secured_get(p, thread):
    acc = account_by_user(p.get('user', ''), p.get('password'))
    chat = one('SELECT * FROM secured_chat WHERE thread = ? AND removed = 0 AND ? IN (user_a, user_b)',
               thread, acc['id'])
    if chat is None:
        raise Answer('thread:not-exist')
    return ok(list=secured_row(chat))


def secured_remove(p, threads):
    acc = account_by_user(p.get('user', ''), p.get('password'))
    for thread in threads.split(','):
        db.execute('UPDATE secured_chat SET removed = 1 WHERE thread = ? AND ? IN (user_a, user_b)',
                   (thread, acc['id']))
    return ok()


def presence_set(p, username, phone, platform):
    acc = account_by('username', username)
    if acc is None or acc['phone'] != phone:
        raise Answer('p:not-exist')
    db.execute('UPDATE account SET lastseen = ?, ver = ? WHERE id = ?', (now_ms(), p.get('ver', ''), acc['id']))
    return ok()


def presence_get(p, username):
    acc = account_by('username', username)
    if acc is None:
        raise Answer('p:not-exist')
    if acc['lastseen'] is None:
        raise Answer('pr:no-record')
    return ok(lastseen=str(acc['lastseen']))


def device_token_account(phone, p):
    acc = account_by('phone', phone)
    if acc is None:
        raise Answer('p:not-exist')
    key = pubkey(p.get('pubkey'))
    if key is None:
        raise Answer('token:invalid')
    if key != acc['pubkey']:
        raise Answer('token:wrong')
    return acc


def update_device_token(p, phone):
    acc = device_token_account(phone, p)
    token = p.get('devicetoken', '')
    if not token or token == 'null':
        raise Answer('dvc:invalid')
    if token == acc['dvc_id']:
        return {'result': 'success:no-update'}
    db.execute('UPDATE account SET dvc_id = ? WHERE id = ?', (token, acc['id']))
    return ok()


def delete_device_token(p, phone):
    acc = device_token_account(phone, p)
    db.execute('UPDATE account SET dvc_id = \'\' WHERE id = ? AND dvc_id = ?', (acc['id'], p.get('dvctoken', '')))
    return ok()


# ------------------------------------------------------------- ejabberd's mod_mam archive

def mam(sql, args=(), many=False):
    """Runs one statement on ejabberd's database: the rows of a query, else the rows changed."""
    conn = sqlite3.connect(MAM_DB, timeout=30, isolation_level=None)
    conn.row_factory = sqlite3.Row
    try:
        cur = conn.executemany(sql, args) if many else conn.execute(sql, args)
        return cur.fetchall() if cur.description else cur.rowcount
    finally:
        conn.close()


def archive_item(owner, row):
    stanza = ET.fromstring(row['xml'])
    thread = stanza.find('{jabber:client}thread')
    return {'id': row['id'], 'msgid': stanza.get('id', ''), 'with': row['bare_peer'].partition('@')[0],
            'sent': stanza.get('from', '').partition('/')[0] == owner + '@' + DOMAIN,
            'time': row['timestamp'] // 1000, 'thread': (thread.text or '') if thread is not None else '',
            'xml': row['xml']}


def thread_clause(thread):
    if not thread:
        return '', ()
    return ' AND instr(xml, ?) > 0', ('<thread>%s</thread>' % escape(thread),)


def int_param(p, name, default=0):
    try:
        return int(p.get(name) or default)
    except ValueError:
        raise Answer('req:invalid')


def archive_page(p, owner, where='', args=()):
    """One page of the owner's archive: rows newer than from and not newer than to/cur (ms),
    page = page index from 0, PAGE rows a page; cur (default now) keeps later pages stable."""
    cur = int_param(p, 'cur') or now_ms()
    upper = min(cur, int_param(p, 'to') or cur)
    order = 'ASC' if p.get('sort') == 'asc' else 'DESC'
    page = int_param(p, 'page')
    rows = mam('SELECT * FROM archive WHERE username = ? AND server_host = ? AND timestamp > ? '
               'AND timestamp <= ?%s ORDER BY timestamp %s LIMIT ? OFFSET ?' % (where, order),
               (owner, DOMAIN, int_param(p, 'from') * 1000, upper * 1000 + 999, *args, PAGE + 1, page * PAGE))
    return ok(list=[archive_item(owner, r) for r in rows[:PAGE]], page=page, cur=cur, more=len(rows) > PAGE)


def archive_last(p, jid, key):
    acc = account_by_jid(jid, key)
    rows = mam('SELECT * FROM (SELECT *, row_number() OVER (PARTITION BY bare_peer ORDER BY timestamp DESC) '
               'AS n FROM archive WHERE username = ? AND server_host = ? AND timestamp > ?) WHERE n <= ? '
               'ORDER BY timestamp DESC',
               (acc['username'], DOMAIN, int_param(p, 'from') * 1000, int_param(p, 'row', PAGE)))
    return ok(list=[archive_item(acc['username'], r) for r in rows])


def archive_by_time(p, jid, key):
    return archive_page(p, account_by_jid(jid, key)['username'])


def archive_with_user(p, jid, key, peer):
    acc = account_by_jid(jid, key)
    where, args = thread_clause(p.get('threadid'))
    return archive_page(p, acc['username'], ' AND bare_peer = ?' + where, (peer + '@' + DOMAIN, *args))


def archive_peers(p, jid, key):
    acc = account_by_jid(jid, key)
    rows = mam('SELECT bare_peer, max(timestamp) AS t, count(*) AS n FROM archive '
               'WHERE username = ? AND server_host = ? GROUP BY bare_peer ORDER BY t DESC', (acc['username'], DOMAIN))
    return ok(list=[{'with': r['bare_peer'].partition('@')[0], 'time': r['t'] // 1000, 'count': r['n']}
                    for r in rows])


def delete_all(p, jid, key, peer):
    acc = account_by_jid(jid, key)
    where, args = thread_clause(p.get('threadid'))
    return ok(deleted=mam('DELETE FROM archive WHERE username = ? AND server_host = ? AND bare_peer = ?' + where,
                          (acc['username'], DOMAIN, peer + '@' + DOMAIN, *args)))


def delete_by_ids(p, jid, key, peer):
    acc = account_by_jid(jid, key)
    ids = set(filter(None, p.get('msgids', '').split(',')))
    rows = mam('SELECT id, xml FROM archive WHERE username = ? AND server_host = ? AND bare_peer = ?',
               (acc['username'], DOMAIN, peer + '@' + DOMAIN))
    gone = [r['id'] for r in rows if ET.fromstring(r['xml']).get('id') in ids]
    mam('DELETE FROM archive WHERE id = ?', [(i,) for i in gone], many=True)
    return ok(deleted=len(gone))


# ------------------------------------------------------------------------ file transfer

def file_upload(p, jid, key, payload):
    acc = account_by_jid(jid, key)
    if payload is None:
        raise Answer('size-limit')
    name, content = payload
    file_key = secrets.token_hex(16)
    with open(os.path.join(FILES, file_key), 'wb') as f:
        f.write(content)
    db.execute('INSERT INTO file VALUES (?, ?, ?, ?, ?)', (file_key, acc['id'], name, len(content), now_ms()))
    return ok(key=file_key)


def read_multipart(ctype, body):
    """(filename, bytes) of the first part with a file name (else the first part), or None."""
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b'Content-Type: ' + ctype.encode('latin-1') + b'\r\n\r\n' + body)
    parts = [part for part in msg.iter_parts()] if msg.is_multipart() else []
    if not parts:
        raise Answer('req:invalid')
    part = next((x for x in parts if x.get_filename()), parts[0])
    return part.get_filename() or '', part.get_payload(decode=True) or b''


ROUTES = {
    ('version', 'android'): version,
    ('register', 'request'): register_request,
    ('register', 'confirm'): register_confirm,
    ('change', 'request'): change_request,
    ('change', 'confirm'): change_confirm,
    ('change', 'with-pass'): change_with_pass,
    ('attach', 'request'): attach_request,
    ('attach', 'confirm'): attach_confirm,
    ('password', 'request'): password_request,
    ('password', 'confirm'): password_confirm,
    ('password', 'change'): password_change,
    ('account', 'login-query'): login_query,
    ('account', 'info'): account_info,
    ('account', 'adduserid'): add_userid,
    ('account', 'updateinvitecode'): update_invite,
    ('account', 'update-devicetoken'): update_device_token,
    ('account', 'delete-devicetoken'): delete_device_token,
    ('contact', 'get-byuserid'): phones_by_userid,
    ('contact', 'getuserid'): userid_of,
    ('contact', 'getuserids'): userids_of,
    ('contact', 'addbyuserid'): add_by_userid,
    ('contact', 'send'): contact_send,
    ('contact', 'chat-list'): chat_list,
    ('secured-chat', 'create'): secured_create,
    ('secured-chat', 'get-by-usernames'): secured_by_users,
    ('secured-chat', 'get'): secured_get,
    ('secured-chat', 'remove-list'): secured_remove,
    ('presence', 'set'): presence_set,
    ('presence', 'get'): presence_get,
    ('archive', 'lastmsgs'): archive_last,
    ('archive', 'all-bytime'): archive_by_time,
    ('archive', 'all-bywithuser'): archive_with_user,
    ('archive', 'withusers'): archive_peers,
    ('deletemsg', 'all-byuser'): delete_all,
    ('deletemsg', 'bymsgid'): delete_by_ids,
    ('filetransfer', 'upload'): file_upload,
}


def fits(handler, params, args):
    try:
        inspect.signature(handler).bind(params, *args)
        return True
    except TypeError:
        return False


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        self.handle_request()

    def do_POST(self):
        self.handle_request()

    def read_body(self, limit):
        """The request body, or None (after reading it all) when it is longer than limit."""
        chunks, size = [], 0
        if 'chunked' in self.headers.get('Transfer-Encoding', ''):
            while True:
                n = int(self.rfile.readline().split(b';')[0], 16)
                if n == 0:
                    while self.rfile.readline().strip():
                        pass
                    break
                data = self.rfile.read(n)
                self.rfile.readline()
                size += n
                if size <= limit:
                    chunks.append(data)
        else:
            left = int(self.headers.get('Content-Length') or 0)
            while left > 0:
                data = self.rfile.read(min(left, 1 << 16))
                if not data:
                    break
                left -= len(data)
                size += len(data)
                if size <= limit:
                    chunks.append(data)
        return b''.join(chunks) if size <= limit else None

    def handle_request(self):
        path, _, query = self.path.partition('?')
        params = {k: v[-1] for k, v in urllib.parse.parse_qs(query, keep_blank_values=True).items()}
        segs = [urllib.parse.unquote(s) for s in path.strip('/').split('/')]
        ctype = self.headers.get('Content-Type', '')
        if segs[:2] == ['filetransfer', 'get'] and len(segs) == 3:
            return self.send_file(segs[2])
        handler = ROUTES.get(tuple(segs[:2]))
        args = segs[2:]
        try:
            if self.command == 'POST':
                if handler is file_upload:
                    body = self.read_body(FILE_LIMIT + (1 << 16))
                    args.append(None if body is None else read_multipart(ctype, body))
                    if body is not None and len(args[-1][1]) > FILE_LIMIT:
                        args[-1] = None
                else:
                    body = self.read_body(1 << 22) or b''
                    if 'multipart/' not in ctype:
                        params.update((k, v[-1]) for k, v in urllib.parse.parse_qs(
                            body.decode('utf-8', 'replace'), keep_blank_values=True).items())
            elif handler is file_upload:
                handler = None
            if handler is None or not fits(handler, params, args):
                raise Answer('404')
            with LOCK:
                answer = handler(params, *args)
        except Answer as e:
            answer = {'result': e.result}
        except Exception:
            traceback.print_exc()
            answer = {'result': 's:server-error'}
        self.send_body(200, 'application/json; charset=utf-8', json.dumps(answer).encode('utf-8'))

    def send_file(self, file_key):
        path = os.path.join(FILES, file_key)
        if not FILE_KEY_RE.fullmatch(file_key) or not os.path.isfile(path):
            return self.send_body(404, 'application/json', b'{"result": "404"}')
        with open(path, 'rb') as f:
            self.send_body(200, 'application/octet-stream', f.read())

    def send_body(self, status, ctype, body):
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s\n' % (self.log_date_time_string(), fmt % args))
        sys.stderr.flush()


def main():
    global db
    os.makedirs(FILES, exist_ok=True)
    db = sqlite3.connect(DB_PATH, check_same_thread=False, isolation_level=None)
    db.row_factory = sqlite3.Row
    db.executescript(SCHEMA)
    server = ThreadingHTTPServer(('127.0.0.1', PORT), Handler)
    server.daemon_threads = True
    log('backend listening on localhost:%d, data in %s' % (PORT, DATA))
    server.serve_forever()


if __name__ == '__main__':
    main()
