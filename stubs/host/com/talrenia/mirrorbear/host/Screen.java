// Host part (Robolectric stands in for the device): reads and taps what the screen shows, for the
// start command and the tests. png() is a plain stand-in renderer (Robolectric's legacy graphics
// draw nothing): boxes for controls and their texts, in the Noto CJK font that Robolectric ships.
package com.talrenia.mirrorbear.host;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowDialog;

public final class Screen {
    private Screen() {}

    /** The windows on screen, the topmost first. */
    public static List<View> windows(Activity activity) {
        List<View> result = new ArrayList<>();
        // Only shown dialogs and the activity count, so popup windows and toasts are neither read
        // nor tapped.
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
                        // The choice is set directly, without opening the drop-down a user would
                        // see.
                        spinner.setSelection(index);
                        return;
                    }
                throw new IllegalArgumentException("no choice " + choice + " in " + control);
            }
            // A real tap on a disabled control does nothing, but here it throws. performClick also
            // skips the touch events a finger would send.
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

    /** Writes a picture of this window: its controls as boxes with their texts. */
    public static void png(View root, File file) throws Exception {
        // Unlike the real View.draw, this paints only a dark background, rounded boxes for
        // clickable texts and spinners, squares for checkboxes, and wrapped texts. Backgrounds,
        // images and other views' own drawing are left out.
        BufferedImage image = new BufferedImage(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
            BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Without this font resource the default AWT font is used.
        try (InputStream font = Screen.class.getClassLoader().getResourceAsStream("fonts/NotoSansCJK-Regular.ttc")) {
            if (font != null) canvas.setFont(Font.createFonts(font)[0].deriveFont(13f));
        }
        canvas.setColor(new Color(0x0f0f0f));
        canvas.fillRect(0, 0, image.getWidth(), image.getHeight());
        int[] origin = new int[2];
        root.getLocationInWindow(origin);
        draw(root, canvas, origin);
        canvas.dispose();
        ImageIO.write(image, "png", file);
    }

    private static void draw(View view, Graphics2D canvas, int[] origin) {
        if (view.getVisibility() != View.VISIBLE) return;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int x = at[0] - origin[0], y = at[1] - origin[1], width = view.getWidth(), height = view.getHeight();
        String text = view instanceof Spinner ? String.valueOf(((Spinner) view).getSelectedItem())
            : view instanceof TextView ? ((TextView) view).getText().toString() : null;
        boolean control = view instanceof Spinner || (view.isClickable() && view instanceof TextView
            && !(view instanceof CheckBox));
        if (control) {
            canvas.setColor(view.isEnabled() ? Color.WHITE : new Color(0x8a8a8a));
            canvas.fillRoundRect(x, y, width, height, 16, 16);
        }
        if (view instanceof CheckBox) {
            canvas.setColor(Color.WHITE);
            canvas.drawRect(x + 4, y + height / 2 - 8, 16, 16);
            if (((CheckBox) view).isChecked()) canvas.fillRect(x + 8, y + height / 2 - 4, 9, 9);
            x += 24;
            width -= 24;
        }
        if (text != null && !text.isEmpty()) {
            canvas.setColor(control ? Color.BLACK : Color.WHITE);
            int line = canvas.getFontMetrics().getHeight(), top = y + line;
            StringBuilder row = new StringBuilder();
            for (char item : text.toCharArray()) {
                if (item == '\n' || canvas.getFontMetrics().stringWidth(row.toString() + item) > Math.max(width - 8, 120)) {
                    canvas.drawString(row.toString(), x + 4, top);
                    top += line;
                    row.setLength(0);
                    if (item == '\n') continue;
                }
                row.append(item);
            }
            canvas.drawString(row.toString(), x + 4, top);
        }
        if (view instanceof ViewGroup && !(view instanceof Spinner))
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                draw(((ViewGroup) view).getChildAt(index), canvas, origin);
    }
}
