/*
 * An AlertDialog pinned to the bottom. setStyle ignores its argument in this stub, unlike the
 * library, which uses the style to choose between an action sheet and a centred alert.
 */
package com.bigkoo.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

// Stand-in for com.bigkoo:alertview: a bottom AlertDialog with title, message, items (destructive, then others) and cancel (-1).
public class AlertView {
    public enum Style { ActionSheet, Alert }

    private final Builder b;

    private AlertView(Builder b) {
        this.b = b;
    }

    public void show() {
        ArrayList<String> items = new ArrayList<>();
        if (b.destructive != null) items.addAll(Arrays.asList(b.destructive));
        if (b.others != null) items.addAll(Arrays.asList(b.others));
        TextView head = new TextView(b.context);
        head.setText(b.title == null ? b.message : b.message == null ? b.title : b.title + "\n" + b.message);
        head.setPadding(40, 30, 40, 10);
        AlertDialog dialog = new AlertDialog.Builder(b.context).setCustomTitle(head)
                .setItems(items.toArray(new String[0]), (d, which) -> b.listener.onItemClick(this, which))
                .setNegativeButton(b.cancel, (d, which) -> b.listener.onItemClick(this, -1))
                .create();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    public static class Builder {
        private Context context;
        private String title, message, cancel;
        private String[] destructive, others;
        private OnItemClickListener listener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setStyle(Style style) {
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelText(String cancel) {
            this.cancel = cancel;
            return this;
        }

        public Builder setDestructive(String... destructive) {
            this.destructive = destructive;
            return this;
        }

        public Builder setOthers(String[] others) {
            this.others = others;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        public AlertView build() {
            return new AlertView(this);
        }
    }
}
