package com.galvevik.vera.utils.mtrx;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 * Mention tokens of the message field: a token starts after an '@' and runs to the cursor, so
 * "@Ann" proposes the members whose name starts with "Ann". The chosen name is followed by a
 * space.
 */
public class MtrxTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    private static final char MENTION = '@';

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        while (i > 0) {
            char c = text.charAt(i - 1);
            if (c == MENTION) {
                return i;
            }
            if (c == '\n') {
                break;
            }
            i--;
        }
        // No mention before the cursor: an empty token, which proposes nothing.
        return cursor;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();
        while (i < len) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\n') {
                return i;
            }
            i++;
        }
        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
            return text;
        }
        if (text instanceof Spanned) {
            SpannableString sp = new SpannableString(text + " ");
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
            return sp;
        }
        return text + " ";
    }
}
