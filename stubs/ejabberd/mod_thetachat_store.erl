%% Stand-in for a part of the app maker's XMPP server that stock ejabberd 23.01 lacks: its message
%% archive also kept the app's one-to-one messages that carry no body (files, Dropbox links,
%% contact cards, locations, encrypted texts), which the app reads back from the backend's
%% archive calls (HistoryLine.buildSingleArchive). mod_mam keeps a message without a body only
%% when it has a <store/> hint (XEP-0334), so this module gives such messages one as they are
%% sent, before mod_mam sees them. stubs/servers.sh compiles it and puts it on ejabberd's path.
-module(mod_thetachat_store).

-export([start/2, stop/1, reload/3, depends/2, mod_options/1, mod_doc/0, user_send_packet/1]).

-include_lib("p1_xmpp/include/xmpp.hrl").

-define(APP_NS, [<<"urn:ccping:filetransfer">>, <<"urn:ccping:file">>, <<"urn:xmpp:contact">>,
                 <<"urn:xmpp:location">>, <<"ccping:en">>]).

start(Host, _Opts) ->
    ejabberd_hooks:add(user_send_packet, Host, ?MODULE, user_send_packet, 50).

stop(Host) ->
    ejabberd_hooks:delete(user_send_packet, Host, ?MODULE, user_send_packet, 50).

reload(_Host, _NewOpts, _OldOpts) ->
    ok.

depends(_Host, _Opts) ->
    [{mod_mam, hard}].

mod_options(_Host) ->
    [].

mod_doc() ->
    #{}.

user_send_packet({#message{type = chat, body = []} = Msg, State}) ->
    case lists:any(fun(El) -> lists:member(xmpp:get_ns(El), ?APP_NS) end, xmpp:get_els(Msg)) of
        true -> {xmpp:append_subtags(Msg, [#hint{type = store}]), State};
        false -> {Msg, State}
    end;
user_send_packet(Acc) ->
    Acc.
