/*
 * One card per network in the live list. The child views are built once; bind rewrites every
 * text, colour and the type dot each time, because refreshMain matches cards to networks by
 * index and card 0 may show another network after one goes away.
 */
package com.soldezo.app;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shows one CombineService.NetView: name, state, speeds and data used. */
public class NetCard extends LinearLayout {
    private final NetIconView icon;
    private final TextView name, state;
    private final LinearLayout down, up, used;

    public NetCard(Context c) {
        super(c);
        setOrientation(VERTICAL);
        setBackground(UI.round(c, UI.CARD, 20, UI.LINE, 1));
        int pad = UI.dp(c, 16);
        setPadding(pad, pad, pad, pad);
        LinearLayout top = new LinearLayout(c);
        top.setGravity(Gravity.CENTER_VERTICAL);
        icon = new NetIconView(c);
        top.addView(icon);
        name = UI.text(c, "", 16, UI.TXT, true);
        LayoutParams np = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        np.leftMargin = UI.dp(c, 8);
        top.addView(name, np);
        state = UI.text(c, "", 13, UI.TXT2, true);
        top.addView(state);
        addView(top);
        LinearLayout row = new LinearLayout(c);
        down = UI.cell(c, "Download"); up = UI.cell(c, "Upload"); used = UI.cell(c, "Data used");
        row.addView(down, UI.col(c, 0)); row.addView(up, UI.col(c, 8)); row.addView(used, UI.col(c, 8));
        addView(row, UI.wide(c, 12));
    }

    void bind(CombineService.NetView v) {
        icon.setType(v.type);
        name.setText(v.name);
        name.setTextColor(NetIconView.typeColor(v.type));
        state.setText(v.state);
        state.setTextColor(UI.levelColor(v.level));
        UI.setCell(down, UI.fmt(v.down) + " Mbps");
        UI.setCell(up, UI.fmt(v.up) + " Mbps");
        UI.setCell(used, UI.size(v.bytes));
    }
}
