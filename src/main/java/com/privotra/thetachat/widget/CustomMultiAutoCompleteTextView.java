/*
 * Turns a comma-separated recipient field into a row of contact chips backed by the shared contact
 * maps on StartNewChatSrc. When a comma is typed or inserted through the tokenizer, the text
 * watcher calls addOrCheckSpannable. That method finds the segment since the last chip and, for
 * picked or appended entries, looks it up in the maps. It then replaces the segment with an image
 * span plus a click-to-delete span, and re-sets the text after a short delay. Deleting text or
 * tapping a chip removes the matching key from mapSelectedListContact. The public flags are shared
 * by these paths: they make the watcher ignore the widget's own setText calls until resetFlags or
 * deleteString's delayed runnable clears them.
 */
package com.privotra.thetachat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.fragment.StartNewChatSrc;
import com.privotra.thetachat.util.SmsUtil;
import com.privotra.thetachat.util.UIUtils;

public class CustomMultiAutoCompleteTextView extends MultiAutoCompleteTextView{
    private static final String TAG = CustomMultiAutoCompleteTextView.class
            .getSimpleName();

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * True while the widget is applying its own text; both watcher callbacks that act on changes
     * skip their work then.
     */
    public boolean isCharaterAdded = true;
    /**
     * Set by append so onTextChanged checks the last character of the whole text instead of the
     * character before the cursor.
     */
    public boolean isContactAddedFromDb = false;
    public boolean isTextAdditionInProgress = false;
    /**
     * True for typed text, which only gets re-set; replaceText and append clear it so the next
     * closed entry is looked up and turned into a chip.
     */
    public boolean checkValidation = true;
    /**
     * Set by deleteString so afterTextChanged does not remove the map entry a second time.
     */
    public boolean isTextDeletedFromTouch = false;
    /**
     * beforeChangeIndex is the end of the replaced range in the old text; afterChangeIndex is the
     * cursor after the change; together they cut the deleted text out of changeString.
     */
    private int beforeChangeIndex = 0,afterChangeIndex = 0;
    private int stringLength = 0;
    private String changeString = "";
    /**
     * Text passed to append minus its last character; it replaces the segment when an appended
     * contact is validated.
     */
    private String appendText = "";
    public CustomMultiAutoCompleteTextView(Context context) {
        super(context);
        init(context);
    }

    public CustomMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomMultiAutoCompleteTextView(Context context, AttributeSet attrs,
                                           int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("NewApi")
    public void init(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addTextChangedListener(textWatcher);
        // AutoCompleteTextView applies a threshold of zero or less as 1, so suggestions can start
        // from the first character.
        setThreshold(0);
        // The tokenizer's trailing comma is what onTextChanged reacts to after a suggestion is
        // picked.
        setTokenizer(new CustomCommaTokenizer());
        setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_CLASS_TEXT);
        requestFocus();
        requestFocusFromTouch();
    }
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            String addedString = s.toString();
            // Ignores changes made by the widget itself and whitespace-only text.
            if (!isTextAdditionInProgress
                    && !TextUtils.isEmpty(addedString.trim())) {

                int length;
                if (isContactAddedFromDb)
                    length = addedString.length();
                else
                    length = getSelectionEnd();

                // Clamps a cursor at 0 so charAt(length - 1) stays in range.
                if (length < 1)
                    length = 1;
                    // a typed comma closes the current entry
                    if (Character.toString(addedString.charAt(length - 1))
                            .equals(",") && (addedString.trim().length() > 1)) {
                        // Raised before the call so the delayed setText inside addOrCheckSpannable
                        // does not re-enter this handler; resetFlags lowers it.
                        isTextAdditionInProgress = true;
                        addOrCheckSpannable(s, length);
                    }

            }
            stringLength = addedString.length();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            beforeChangeIndex = start + count;
            changeString = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // After a deletion the cursor sits at the start of the removed range. Example:
            // "Ann,Bob," with 4..8 selected and deleted gives beforeChangeIndex 8 and
            // afterChangeIndex 4, so the deleted text is "Bob,".
            afterChangeIndex = getSelectionEnd();
            if(!isTextDeletedFromTouch)
            {
                // Only shrinking text can remove a contact.
                if (s.toString().length() < changeString.length())

                {
                    if (!isTextAdditionInProgress) {
                        String deletedString = "";
                        // A reversed or out-of-range index pair throws; the empty result then
                        // removes nothing.
                        try
                        {
                            deletedString = changeString.substring(afterChangeIndex,beforeChangeIndex);
                        }
                        catch (Exception ex)
                        {
                        }
                        if(deletedString.length() > 0){
                            if(deletedString.contains(",")){
                                // Each non-blank comma-separated piece is a map key, e.g. "Bob,"
                                // removes "Bob".
                                for (String part : deletedString.split(",")) {
                                    if(!TextUtils.isEmpty(part.trim())) {
                                        deleteFromHashMap(part);
                                    }
                                }
                                // Cleared so the whole comma-containing string is not passed again
                                // below.
                                deletedString = "";
                            }
                        }
                        if(!TextUtils.isEmpty(deletedString.trim())) {
                            deleteFromHashMap(deletedString);
                        }
                    }
                }
            }
        }

    };

    @Override
    protected void replaceText(CharSequence text) {
        // Called when a dropdown suggestion is chosen; clearing the flag routes the resulting
        // entry through the contact lookup.
        checkValidation = false;
        super.replaceText(text);
    }

    @Override
    public void append(CharSequence text, int start, int end) {
        checkValidation = false;
        // Example: append("Ann,", 0, 4) stores "Ann". For end of 0 or 1 nothing is dropped.
        appendText = text.toString().substring(0,((end>1) ? end-1 : end));
        isContactAddedFromDb = true;
        super.append(text, start, end);
    }

    /**
     * With s null it works on the current text and cursor, and strips leftover typed text after
     * the last chip unless that range already has a span. With s given, startIndex is the position
     * just after the typed comma, so selectionEnd becomes the comma's index.
     */
    public void addOrCheckSpannable(CharSequence s,int startIndex){
        String overallString;
        int selectionEnd;
        boolean checkSpannable = false;
        if(s==null){
            checkSpannable = true;
            s = getText();
            selectionEnd = getSelectionEnd();


            if(selectionEnd < 1)
                selectionEnd = 1;
            overallString = getText().toString();
            if(TextUtils.isEmpty(overallString.trim())){ return ; }
        }
        else{
            overallString = s.toString();
            selectionEnd = startIndex-1;
        }

        int spanEnd = 0;
        // Scans back for the previous comma; spanEnd stays 0 when there is none. Example:
        // "Ann,Bob," with startIndex 8 gives selectionEnd 7 and spanEnd 3.
        for(int i=selectionEnd-1;i>=0;i--){
            if(overallString.charAt(i)==',' ){
                spanEnd = i;
                break;
            }
        }
        SpannableStringBuilder ssb =new SpannableStringBuilder(s);
        boolean addedFromFirst;
        int cursorCurrentPoint = getSelectionEnd();
        // A cursor before the end means the entry was added mid-text, so only spans before the
        // found comma are considered.
        if (cursorCurrentPoint < overallString.length())
            addedFromFirst = true;
        else
            addedFromFirst = false;
        ClickableSpan[] spans = ssb.getSpans(0, addedFromFirst?spanEnd:ssb.length(), ClickableSpan.class);
        boolean someUnknownChange = false;
        if(spans.length > 0)
        {
            ClickableSpan underlineSpan = spans[spans.length-1];
            int ux = ssb.getSpanEnd(underlineSpan);
            ClickableSpan span = spans[0];
            spanEnd = 0;
            for (int i = 0; i < spans.length ; i++)
            {
                ClickableSpan sp = spans[i];
                int spanCurrentEnd = ssb.getSpanEnd(sp);
                // Moves spanEnd to the furthest chip end, so the new segment starts after all
                // existing chips in the searched range.
                if (spanEnd < spanCurrentEnd)
                {
                    spanEnd = spanCurrentEnd;
                }
            }

            if(spanEnd < overallString.length()){
                // Steps past the comma after the last chip. Example: chip "Ann" over 0..3 in
                // "Ann,Bob," gives spanEnd 4, so the segment is "Bob".
                if(overallString.charAt(spanEnd)==',' ){
                    spanEnd++;
                }
                else{
                    // With no comma after the last chip, one is inserted into the builder only.
                    // someUnknownChange records the one-character shift, so later substrings of
                    // the unshifted overallString are taken one position earlier.
                    ssb.insert(spanEnd, ",");
                    spanEnd++;
                    selectionEnd++;
                    someUnknownChange = true;
                }
            }
        }
        if(selectionEnd >-1 && spanEnd >-1){
            if(checkSpannable){
                ClickableSpan [] s1;
                if(someUnknownChange)
                    s1 = ssb.getSpans(spanEnd-1, selectionEnd-1, ClickableSpan.class);
                else
                    s1 = ssb.getSpans(spanEnd, selectionEnd, ClickableSpan.class);
                // A range that already holds a chip is left alone.
                if(s1.length > 0){
                    return;
                }
                if(selectionEnd>spanEnd){
                    ssb.replace(spanEnd, selectionEnd, "");
                }
            }
            else{
                // Goes on only when selectionEnd - spanEnd is not 0, -1 or -2. An empty segment
                // such as spanEnd 4, selectionEnd 4 gives |−1| = 1 and takes the else branch,
                // which just re-sets the text.
                if(Math.abs(spanEnd-1-selectionEnd)>1){
                    String userInputString;
                    if(someUnknownChange)
                        userInputString = overallString.substring(spanEnd-1,selectionEnd-1);
                    else
                        userInputString = overallString.substring(spanEnd,selectionEnd);
                    if(userInputString.trim().length()==0){
                        // A whitespace-only segment is removed along with the comma after it.
                        ssb.replace(spanEnd, selectionEnd+1, "");
                        setSpannableText(ssb);
                        return;
                    }
                    if(userInputString.charAt(userInputString.length()-1)==',' && spanEnd-1>=0 && selectionEnd-1>=0){
                        userInputString = overallString.substring(spanEnd-1,selectionEnd-1);
                    }
                    // Only entries from replaceText or append are looked up; typed entries are
                    // re-set as plain text.
                    if(!checkValidation)
                    {
                        if(isContactAddedFromDb)
                        {
                            ssb.replace(spanEnd, selectionEnd, appendText);
                            if(appendText.length() != userInputString.length()) //for delete character from last string
                            {
                                // Keeps the chip range aligned after the segment is replaced by a
                                // shorter or longer appendText. Example: segment "Bobb" with
                                // appendText "Bob" lowers selectionEnd by 1.
                                selectionEnd =selectionEnd-(userInputString.length()-appendText.length());
                            }
                            userInputString = appendText;
                        }
                        if(userInputString.contains(",")){
                            // Only the text after the last comma is used as the map key.
                            int index = userInputString.lastIndexOf(",")+1;
                            userInputString = userInputString.substring(index).trim();
                        }
                        userInputString = userInputString.trim();

                        Contact contact = StartNewChatSrc.mapSelectedListContact.get(userInputString);
                        // A key already in the selected map goes to the duplicate alert instead.
                        if (contact == null)
                        {
                           contact = StartNewChatSrc.mapListContact.get(userInputString);
                           if(contact == null)
                           {
                               // An unknown contact is removed, together with its comma when the
                               // segment ends before the cursor, and an alert is shown.
                               ssb.replace(spanEnd, selectionEnd < getSelectionEnd()?selectionEnd+1:selectionEnd, "");
                               setSpannableText(ssb);
                               UIUtils.alert(context,
                                       R.string.cannot_get_contact_info,
                                       false);
                           }
                           else
                           {
                               // Registering here is what later duplicate checks and deletions
                               // rely on.
                               StartNewChatSrc.mapSelectedListContact.put(userInputString, contact);
                               String name = contact.getShortName();
                               // Names over 23 characters become the first 19 plus "..", 21
                               // characters in all.
                               if((name.length() > 23))
                               {
                                   name  = name.substring(0,19)+"..";
                               }

                               BitmapDrawable bmpDrawable = getBitmapFromText(name);
                               bmpDrawable.setBounds(0, 0, bmpDrawable.getIntrinsicWidth(),
                                       bmpDrawable.getIntrinsicHeight());
                               // The image draws over the segment while its text stays in the
                               // editable, so deletions can still read the key.
                               ssb.setSpan(new ImageSpan(bmpDrawable),
                                       spanEnd,
                                       selectionEnd,
                                       Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                               // LinkMovementMethod is needed for the ClickableSpan's onClick to
                               // fire on touch.
                               setMovementMethod(LinkMovementMethod.getInstance());
                               ClickableSpan clickSpan = new ClickableSpan() {
                                   @Override
                                   public void onClick(View widget) {
                                       deleteString();
                                   }
                               };
                               ssb.setSpan(clickSpan, spanEnd, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                               setSpannableText(ssb);
                           }
                        }
                        else
                        {
                            // Same removal as for an unknown contact, but the alert is the one for
                            // an already-added entry.
                            ssb.replace(spanEnd, selectionEnd < getSelectionEnd()?selectionEnd+1:selectionEnd, "");
                            setSpannableText(ssb);
                            UIUtils.alert(context,
                                    R.string.error_number_already_existed,
                                    false);
                        }
                    }
                    else
                    {
                        setSpannableText(ssb);
                    }
                }else{
                    isTextAdditionInProgress = false;
                    setSpannableText(ssb);
                }
            }
        }
    }

    public void setSpannableText(final Spannable ssb) {
        // The Handler is bound to the calling thread's Looper. The text is applied 20 ms later,
        // while isTextAdditionInProgress is still true, so the watcher ignores the resulting
        // change. resetFlags must run after setText, or the watcher would treat the re-set text as
        // new input.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG+":setSpannableText", "setSpannableText: "+ ssb.toString());
                setText(ssb);
                // Puts the cursor at the end, so the next typed comma is found through
                // getSelectionEnd.
                setSelection(getText().toString().length());
                resetFlags();
            }
        },20);
    }


    /**
     * Builds a standalone chip for ss with the same image and click-to-delete spans that
     * addOrCheckSpannable adds, and returns it without changing the field's text.
     */
    public SpannableStringBuilder addSpanText(String ss,BitmapDrawable bd){
        bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
        // create a spannable
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(ss);
        builder.setSpan(new ImageSpan(bd),
                builder.length()-ss.length(),
                builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        setMovementMethod(LinkMovementMethod.getInstance());
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                deleteString();
            }
        };
        builder.setSpan(clickSpan,
                builder.length()-ss.length(),
                builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    private void deleteString(){
        // The chip's text is taken from the current selection range, so it must span the tapped
        // chip.
        int [] indices = getSelectionStartAndEnd();
        int x = indices[0];
        int y = indices[1];
        // Both flags stop the watcher from removing the map entry again or treating the change as
        // new input while the text is re-set.
        isTextDeletedFromTouch = true;
        isTextAdditionInProgress = true;
        final SpannableStringBuilder sb = new SpannableStringBuilder(getText());
        String str = sb.subSequence(Math.min(x, y), Math.max(x, y)).toString();
        deleteFromHashMap(str);
        boolean hasCommaAtLast = true;
        // Probes whether a character follows the chip; subSequence throws past the end. Example:
        // in "Ann,Bob", selection 0..3 removes "Ann,", while selection 4..7 fails the probe and
        // removes only "Bob".
        try
        {
            String ss = sb.subSequence(Math.min(x, y+1), Math.max(x, y+1)).toString();
        }
        catch(Exception ex)
        {
            hasCommaAtLast = false;
        }
        final int min = Math.min(x, hasCommaAtLast?y+1:y);
        final int max = Math.max(x, hasCommaAtLast?y+1:y);
        sb.replace(min, max, "");

        // Text is set 10 ms later, and the flags are cleared 50 ms after that. This way the
        // watcher callbacks triggered by setText still see the flags raised.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setText(sb);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isTextAdditionInProgress = false;
                        // Records the length of the text after the removal.
                        stringLength = getText().toString().length();
                        isTextDeletedFromTouch = false;
                        setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }, 50);
            }
        }, 10);
    }


    // convert to bitmap from text
    private BitmapDrawable getBitmapFromText(String message){
        // Renders the name through a TextView inflated from R.layout.textview, so the chip takes
        // that layout's styling; SmsUtil's result is cast to BitmapDrawable.
        TextView tv = (TextView) layoutInflater.inflate(R.layout.textview, null);
        tv.setText(message);
        BitmapDrawable bitmapDrawable = (BitmapDrawable)SmsUtil.extractBitmapFromTextView(getResources(),tv);
        return bitmapDrawable;
    }

    /**
     * Restores the state for typed input.
     */
    public void resetFlags(){
        isContactAddedFromDb = false;
        isTextAdditionInProgress = false;
        checkValidation = true;
    }
    private void deleteFromHashMap(String subString)
    {
        Log.d(TAG+":deleteFromHashMap", "SubString: " + subString);
        // With no selected map, nothing is removed.
        if (StartNewChatSrc.mapSelectedListContact != null)
        {
            if(subString.contains(",")){
                // Keeps only the text after the last comma, the same key addOrCheckSpannable
                // stores.
                int index =subString.lastIndexOf(",")+1;
                subString = subString.substring(index).trim();
            }
            subString = subString.trim();
            Log.d(TAG+":deleteFromHashMap", "deleteFromHashMap: "+subString);
            StartNewChatSrc.mapSelectedListContact.remove(subString);
        }
    }
    /**
     * For a token that does not end in a comma, CommaTokenizer returns it with ", " added, and
     * dropping the last character leaves only the comma, e.g. "Ann" becomes "Ann,".
     */
    public class CustomCommaTokenizer extends CommaTokenizer{
        
        // drops the last character of the terminated token
        @Override       
        public CharSequence terminateToken(CharSequence text) {
            CharSequence sb = super.terminateToken(text);
            return sb.subSequence(0,sb.length()-1);
        }
    }
    private int[] getSelectionStartAndEnd(){
        int[] indices = new int[2];
        // A negative selection (none) becomes 0 for either end.
        indices[0] = ((getSelectionStart()< 0)? 0:getSelectionStart());
        indices[1] = ((getSelectionEnd() >=0 )?getSelectionEnd() : 0 );
        return indices;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        Log.e(TAG+":onFocusChanged","call add or check spannable");
        // Only logs, then defers to the framework's focus handling.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
}
