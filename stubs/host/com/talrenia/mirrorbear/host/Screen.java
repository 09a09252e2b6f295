// Host part (Robolectric stands in for the device): reads and taps what the screen shows, for the
// start command and the tests.
package com.talrenia.mirrorbear.host;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

public final class Screen {
    private Screen() {}

    /** The windows on screen, the topmost first. */
    public static List<View> windows(Activity activity) {
        List<View> result = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int index = dialogs.size() - 1; index >= 0; index--)
            if (dialogs.get(index).isShowing()) result.add(dialogs.get(index).getWindow().getDecorView());
        result.add(activity.getWindow().getDecorView());
        return result;
    }

    /** Every text on screen, a line each: labels, buttons, and each spinner as "name: choice". */
    public static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View root : windows(activity)) collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            out.append('[').append(spinner.getContentDescription()).append(": ")
                .append(spinner.getSelectedItem()).append("]\n");
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(view.isEnabled() || !view.isClickable() ? "" : "(off) ")
                .append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                collect(((ViewGroup) view).getChildAt(index), out);
    }

    /**
     * Taps the control showing this text, topmost window first; "name=choice" picks the first item
     * of the spinner with that name whose text contains choice.
     */
    public static void tap(Activity activity, String control) {
        int equals = control.indexOf('=');
        for (View root : windows(activity)) {
            View found = find(root, equals < 0 ? control : control.substring(0, equals));
            if (found == null) continue;
            if (found instanceof Spinner) {
                Spinner spinner = (Spinner) found;
                String choice = control.substring(equals + 1);
                for (int index = 0; index < spinner.getCount(); index++)
                    if (String.valueOf(spinner.getItemAtPosition(index)).contains(choice)) {
                        spinner.setSelection(index);
                        return;
                    }
                throw new IllegalArgumentException("no choice " + choice + " in " + control);
            }
            if (!found.isEnabled()) throw new IllegalStateException("control is off: " + control);
            found.performClick();
            return;
        }
        throw new IllegalArgumentException("no control on screen: " + control);
    }

    private static View find(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) return null;
        boolean named = view instanceof Spinner ? name.contentEquals(view.getContentDescription())
            : view instanceof TextView && view.isClickable() && name.contentEquals(((TextView) view).getText());
        if (named) return view;
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), name);
                if (found != null) return found;
            }
        return null;
    }
}
