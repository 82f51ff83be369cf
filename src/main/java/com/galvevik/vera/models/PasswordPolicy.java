/*
 * Keeps the password rules in a static instance, which getCurrent returns and a successful fetch
 * replaces as a whole. Until that happens, or when the answer is invalid, the defaults stay in
 * force, and fetched stays false so a later fetch without refresh asks again. checkPolicy tests a
 * password against the current fields and lists the string resources of the rules it breaks.
 */
package com.galvevik.vera.models;

import android.content.Context;

import com.galvevik.vera.R;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules a new password must follow. A default policy (8 characters at least) holds until the
 * platform's answer arrives.
 */
public class PasswordPolicy {

    private static final String URL = ConstsRest.V2_BASE_CONFIG.concat("PasswordPolicy");

    /**
     * Callers that kept the old object still see the old rules after a fetch replaces it.
     */
    private static PasswordPolicy instance = new PasswordPolicy();
    private static boolean fetched = false;

    public int minLength = 8;
    public boolean needUpperCase = false;
    public boolean needLowerCase = false;
    public boolean needDigit = false;
    public boolean needSpecialChar = false;

    public static void fetch(final Context context, final boolean refresh) {
        if (!refresh && fetched) {
            return;
        }
        RestClient.getInstance().executeGet(context, URL, null, new RestCallback(true) {
            @Override
            public void onSuccess(Reader response) {
                try {
                    // Gson calls the no-argument constructor, so a field missing from the answer
                    // keeps its default, for example minLength 8.
                    PasswordPolicy policy = new Gson().fromJson(response, PasswordPolicy.class);
                    if (policy != null) {
                        instance = policy;
                        fetched = true;
                    }
                } catch (Exception e) {
                    Logger.w("Invalid password policy. " + e.getMessage());
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Error get password policy. " + e.getMessage());
            }
        });
    }

    public static PasswordPolicy getCurrent() {
        return instance;
    }

    public int getMinLength() {
        return minLength;
    }

    /**
     * The string resources of the rules the password breaks; empty when it follows them all.
     */
    public List<Integer> checkPolicy(String password) {
        List<Integer> errors = new ArrayList<>();
        // A null password is checked as empty, so with the defaults it fails only the length rule.
        String value = password == null ? "" : password;
        if (value.length() < minLength) {
            errors.add(R.string.settings_account_pwd_error_tooshort);
        }
        boolean upper = false, lower = false, digit = false, special = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each character falls in exactly one class; anything that is not an uppercase letter,
            // a lowercase letter or a digit, such as a space, counts as special. "Abc12345" has
            // upper, lower and digit but no special.
            if (Character.isUpperCase(c)) upper = true;
            else if (Character.isLowerCase(c)) lower = true;
            else if (Character.isDigit(c)) digit = true;
            else special = true;
        }
        if (needUpperCase && !upper) errors.add(R.string.settings_account_pwd_error_uppercase);
        if (needLowerCase && !lower) errors.add(R.string.settings_account_pwd_error_lowercase);
        if (needDigit && !digit) errors.add(R.string.settings_account_pwd_error_digit);
        if (needSpecialChar && !special) errors.add(R.string.settings_account_pwd_error_special);
        return errors;
    }
}
