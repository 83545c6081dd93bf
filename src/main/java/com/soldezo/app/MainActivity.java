/*
 * Builds and runs the app's one activity entirely in code, with a sign-in page and a main page
 * each held in its own ScrollView; setContentView swaps between them whenever the signed-in state
 * flips. onCreate builds both pages once. After that, a one-second tick started in onResume and
 * the License change listener both call refresh, which runs applyScreen and then repaints the
 * visible page from SharedPreferences, the License singleton, Updater's static state and
 * CombineService's static fields and running instance. Taps mostly write a preference or call
 * License or the service, then call refresh so the screen follows at once instead of at the next
 * tick. Many fields remember what was last drawn, so each refresh only touches views whose content
 * really changed.
 */
package com.soldezo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {

    /**
     * Opened in onCreate from the "combinenet" file; holds the mode, kill switch, VPN choice and
     * server, data-control settings, how-to language, pending crash text and last stop reason, all
     * of which the refresh methods read on every pass.
     */
    SharedPreferences prefs;

    // Sign-in screen and main screen are two different views.
    ScrollView signScroll, mainScroll;
    /**
     * onBox is visible only while CombineService.instance exists, and offBox only while it does
     * not and no required update hides it; subCard gets a new background whenever the licence band
     * changes.
     */
    LinearLayout onBox, offBox, subCard;
    TextView updateCard;
    LinearLayout netsBox;
    /**
     * One NetCard per entry of the latest snapshot's nets array, kept in the same order as
     * netsBox's children, so refreshMain can rebind card i to network i instead of rebuilding the
     * list every second.
     */
    final ArrayList<NetCard> cards = new ArrayList<NetCard>();
    LinearLayout dataNow, dataToday, subUser, subDays;
    TextView subChip, subCheck, subOut;
    /**
     * Wrap the two big speed TextViews; refreshMain feeds them the snapshot's down and up values,
     * resets them whenever there is nothing live to show, and onPause cancels them.
     */
    SmoothNumber downNum, upNum;
    PowerView power;
    TextView powerLabel, hintTv, checkingTv, checkBtn, checkNote;
    LinearLayout detailsCard;
    TextView detailsHead, detailsBody;
    /**
     * Flipped by tapping the details header and false at start, so detailsText is only built while
     * the card is open or when a log is sent.
     */
    boolean detailsOpen;
    AdSlot adSlot;
    TextView sendLogBtn, signProgress, orTv, googleCodeLink, googleTv, googleCancel, signUpdate;
    LinearLayout googleBtn;

    EditText etUser, etPass;
    GradientDrawable killOnBg, killOffBg, segCombineBg, segBestBg;
    TextView signTitle, segCombine, segBest, modeNote, signError, signBtn, signSwitch, signHint, showPass;
    LinearLayout modeBox;
    /**
     * True while the sign-in card is in create-account mode; it changes the title, hints and
     * button text and turns on the 8-character password rule, and applyScreen sets it back to
     * false on sign-in.
     */
    boolean signUpMode = false;
    /**
     * Message from this activity's own input checks; refreshSignIn shows it in preference to
     * License's lastError. It is cleared on a mode switch, on passing the checks, before a Google
     * attempt and when the sign-in page is shown.
     */
    String localError = "";
    TextView phoneTv;
    /**
     * Created while onCreate runs on the main thread, so tick and every delayed post run there and
     * may touch views directly.
     */
    final Handler handler = new Handler();
    TextView offHelp, crashText;
    LinearLayout storedBox, crashBox, killBox, vpnBox, vpnServersRow;
    TextView lastStopTv;
    LinearLayout dcBox;

    TextView dcPausedTv, killNote, killPhone;
    boolean passVisible;
    /**
     * If the package lookup fails, appVer stays "0", so tooOld reports true for any required
     * version above zero, and appVerLabel stays empty, leaving both version lines blank.
     */
    String appVer = "0", appVerLabel = "";

    // Per-element caches, so the one-second refresh only touches what changed.
    Boolean killShown, shownSignedIn;
    /**
     * Signatures of what the VPN apps boxes and the place buttons last showed; setting one back to
     * "" makes the next refreshVpn redraw that part.
     */
    String vpnAppsShown = "", vpnListShown = "";
    String lastStoredSig = "", shownCrash = "";
    /**
     * styleUpdate is only ever called with 0 or 1, so the -1 start forces its first call to style
     * the banner.
     */
    int lastSubLevel = -1, lastUpdateStyle = -1;


    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Called before any preference is read or any view is built.
        CombineService.keepCrashes(this);
        prefs = getSharedPreferences("combinenet", MODE_PRIVATE);
        // If the lookup fails, appVer is reset to "0" and appVerLabel is left as the empty string
        // it started as.
        try {
            android.content.pm.PackageInfo pi =
                getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pi.versionName != null) appVer = pi.versionName;
            appVerLabel = "Version " + appVer + " (build " + pi.versionCode + ")";
        } catch (android.content.pm.PackageManager.NameNotFoundException e) { appVer = "0"; }
        getWindow().setStatusBarColor(UI.BG);
        getWindow().setNavigationBarColor(UI.BG);
        // Keep EditTexts out from under the on-screen keyboard.
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Both builders must run before applyScreen, which hands one of the two scroll views to
        // setContentView and, for a signed-out user, clears etPass, a field that only buildSignIn
        // creates.
        buildMain();
        buildSignIn();
        applyScreen();
        // Notifications need a runtime grant only from API 33; request code 2 keeps this request
        // apart from the VPN consent, which uses code 1.
        if (Build.VERSION.SDK_INT >= 33)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
    }

    /**
     * Returns a fresh drawable on each call, so the main and sign-in columns do not share one
     * drawable instance and its bounds.
     */
    static GradientDrawable pageBg() {
        // A faint vertical wash on the dark base.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF17204A, UI.BG, 0xFF0C1226});
    }

    /**
     * Builds the whole signed-in page into one vertical column and keeps references to every view
     * that refreshMain later updates. Nothing here reads licence or service state, so dynamic
     * texts start empty or at a placeholder until the first refresh fills them.
     */
    void buildMain() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(pageBg());
        int pad = UI.dp(this, 20);
        col.setPadding(pad, UI.dp(this, 28), pad, UI.dp(this, 32));

        // Advertising mark with the app logo inline (the launcher icon).
        col.addView(adChip(this), UI.wide(this, 0));

        // Brand line: letter-spaced text with a three-stop gradient.
        GradText brand = new GradText(this,
            new int[]{UI.GOLD, UI.ORANGE, UI.PINK});
        brand.setText("SHAHEEN SOFTWARE");
        brand.setTextSize(15f);
        brand.setTypeface(Typeface.DEFAULT_BOLD);
        brand.setLetterSpacing(0.25f);
        brand.setIncludeFontPadding(false);
        LinearLayout.LayoutParams bp = UI.lp(this, WRAP_CONTENT, WRAP_CONTENT, 14);
        bp.gravity = Gravity.CENTER_HORIZONTAL;
        col.addView(brand, bp);

        TextView tag = UI.text(this, "Wi-Fi and mobile data, together", 14, UI.TXT2, false);
        tag.setGravity(Gravity.CENTER);
        col.addView(tag, UI.wide(this, 6));

        TextView ver = UI.text(this, appVerLabel, 12, UI.TXT3, false);
        ver.setGravity(Gravity.CENTER);
        col.addView(ver, UI.wide(this, 2));

        // Subscription / device card
        subCard = new LinearLayout(this);
        subCard.setOrientation(LinearLayout.VERTICAL);
        int cp = UI.dp(this, 16);
        subCard.setPadding(cp, cp, cp, cp);

        subChip = UI.text(this, "", 14, UI.OK, true);
        subChip.setPadding(UI.dp(this, 12), UI.dp(this, 6), UI.dp(this, 12), UI.dp(this, 6));
        LinearLayout.LayoutParams cl = UI.lp(this, WRAP_CONTENT, WRAP_CONTENT, 0);
        subCard.addView(subChip, cl);

        LinearLayout row = new LinearLayout(this);
        // Filled by UI.setCell in refreshMain with the user id and the days left, or "-" when
        // unknown.
        subUser = UI.cell(this, "User id"); subDays = UI.cell(this, "Time left");
        row.addView(subUser, UI.col(this, 0)); row.addView(subDays, UI.col(this, 8));
        subCard.addView(row, UI.wide(this, 14));

        LinearLayout btns = new LinearLayout(this);
        subCheck = UI.outlineButton(this, "Check again", UI.CYAN);
        subOut = UI.outlineButton(this, "Sign out", UI.PINK);
        // refreshMain disables this button and shows "Checking..." while License reports busy, so
        // extra taps during a check send nothing.
        subCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { License.get(MainActivity.this).checkNow(); }
        });
        subOut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { confirmSignOut(); }
        });
        btns.addView(subCheck, UI.col(this, 0)); btns.addView(subOut, UI.col(this, 8));
        subCard.addView(btns, UI.wide(this, 14));
        col.addView(subCard, UI.wide(this, 18));

        // Instructions, collapsed until the header is tapped.
        col.addView(howCard(this), UI.wide(this, 12));

        // Update banner
        updateCard = UI.text(this, "", 14, UI.WARN, true);
        updateCard.setPadding(cp, UI.dp(this, 12), cp, UI.dp(this, 12));
        updateCard.setMinHeight(UI.dp(this, 48)); // min touch target
        updateCard.setGravity(Gravity.CENTER_VERTICAL); // long labels wrap nicely
        // The sign-in page's banner calls the same Updater.tap, so both pages start one and the
        // same update flow.
        updateCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { Updater.tap(MainActivity.this); }
        });
        col.addView(updateCard, UI.wide(this, 12));

        // Power button
        power = new PowerView(this);
        // toggle decides from CombineService.instance whether a press stops or starts; refreshMain
        // only changes the locked look, so toggle repeats the version and licence checks itself.
        power.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { toggle(); }
        });
        LinearLayout.LayoutParams pl = UI.lp(this, WRAP_CONTENT, WRAP_CONTENT, 12);
        pl.gravity = Gravity.CENTER_HORIZONTAL;
        col.addView(power, pl);

        powerLabel = UI.text(this, "OFF", 20, UI.TXT, true);
        powerLabel.setGravity(Gravity.CENTER);
        col.addView(powerLabel, UI.wide(this, 8));

        // Mode: Combine or Best network.
        modeBox = new LinearLayout(this);
        modeBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout seg = new LinearLayout(this);
        seg.setBackground(UI.round(this, UI.CARD, 16, UI.LINE, 1));
        int sp = UI.dp(this, 4);
        seg.setPadding(sp, sp, sp, sp);
        // setMode stores 0 for Combine and 1 for Best network; refreshMain paints whichever tab
        // the stored mode selects, so these listeners never touch the backgrounds themselves.
        segCombine = segment("Combine"); segBest = segment("Best network");
        // Both selected backgrounds are made once here and only swapped in and out by refreshMain.
        segCombineBg = UI.grad(this, UI.GOLD, UI.ORANGE, 12);
        segBestBg = UI.grad(this, UI.CYAN, UI.VIOLET, 12);
        segCombine.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setMode(0); }});
        segBest.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setMode(1); }});
        seg.addView(segCombine, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        seg.addView(segBest, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        modeBox.addView(seg, UI.wide(this, 0));
        modeNote = UI.text(this, "", 13, UI.TXT2, false);
        modeNote.setGravity(Gravity.CENTER);
        modeBox.addView(modeNote, UI.wide(this, 8));
        col.addView(modeBox, UI.wide(this, 16));

        // Location (VPN).
        vpnBox = UI.card(this);
        vpnBox.addView(UI.text(this, "Location", 16, UI.TXT, true));
        vpnServersRow = new LinearLayout(this); vpnServersRow.setOrientation(LinearLayout.HORIZONTAL);
        vpnBox.addView(vpnServersRow, UI.wide(this, 10));
        vpnStatus = UI.text(this, "", 16, UI.TXT, true);
        vpnStatus.setGravity(Gravity.CENTER);
        vpnStatus.setMinHeight(UI.dp(this, 40));
        // Acts only while the "vpnOn" preference is set; otherwise a tap on the status line does
        // nothing.
        vpnStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (prefs.getBoolean("vpnOn", false)) {
                    CombineService.vpnCheckNow();
                    Toast.makeText(MainActivity.this, "Checking again...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        vpnBox.addView(vpnStatus, UI.wide(this, 10));
        vpnNote = UI.text(this, "", 13, UI.TXT2, false);
        vpnNote.setGravity(Gravity.CENTER);
        vpnBox.addView(vpnNote, UI.wide(this, 4));

        // Data saver. Android 10+.
        vpnSaverBtn = segment("Data saver: OFF");
        vpnSaverBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { toggleSaver(); }
        });
        vpnBox.addView(vpnSaverBtn, UI.wide(this, 10));

        // Blocked in the last moment, with one-tap "Allow".
        blockedBox = new LinearLayout(this);
        blockedBox.setOrientation(LinearLayout.VERTICAL);
        blockedBox.setVisibility(View.GONE);
        vpnBox.addView(blockedBox, UI.wide(this, 8));

        // The two boxes sit next to each other so both are visible at once; the
        // list shown depends on the mode. They can scroll inside, and their height
        // is capped.
        vpnAppsRow = new LinearLayout(this); vpnAppsRow.setOrientation(LinearLayout.HORIZONTAL);
        vpnUseTv = addAppsBox(vpnAppsRow, "Only used for", UI.OK, 0);
        vpnNotTv = addAppsBox(vpnAppsRow, "Not used for", UI.TXT3, 8);
        // addAppsBox leaves the caption of the box it just built in lastCaption, so it has to be
        // read right after the second call to get the "Not used for" caption that refreshVpn
        // relabels.
        vpnNotCap = lastCaption;
        vpnBox.addView(vpnAppsRow, UI.wide(this, 12));

        vpnAppsBtn = segment("Choose apps");
        vpnAppsBtn.setBackground(UI.round(this, UI.CARD2, 14, UI.LINE, 1));
        vpnAppsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { chooseApps(); }
        });
        vpnBox.addView(vpnAppsBtn, UI.wide(this, 8));
        col.addView(vpnBox, UI.wide(this, 12));

        // Data control: stop a network when it has used too much, separately for
        // each network. Daily resets at midnight, monthly on the 1st.
        dcBox = UI.card(this);
        dcBox.addView(UI.text(this, "Data control", 16, UI.TXT, true));
        dcBox.addView(UI.text(this,
            "Stop using a network when it has moved this much data through Shaheen Software.",
            13, UI.TXT2, false), UI.wide(this, 4));
        LinearLayout dcRow = new LinearLayout(this); dcRow.setOrientation(LinearLayout.HORIZONTAL);
        // One box for each of CombineService.DC_NETS[0] and [1]; dcBoxFor also stores each holder
        // in dc, which refreshDc walks.
        for (int i = 0; i < 2; i++)
            dcRow.addView(dcBoxFor(i), UI.col(this, i == 0 ? 0 : 8));
        dcBox.addView(dcRow, UI.wide(this, 12));
        dcPausedTv = UI.text(this,
            "Every connected network has reached its limit, so nothing goes out now. "
            + "Raise a limit or turn it off here.", 13, UI.BAD, true);
        dcPausedTv.setGravity(Gravity.CENTER);
        // refreshDc shows this whenever CombineService.dcPaused is set.
        dcPausedTv.setVisibility(View.GONE);
        dcBox.addView(dcPausedTv, UI.wide(this, 10));
        col.addView(dcBox, UI.wide(this, 12));

        // Kill switch (Android always-on VPN)
        killBox = UI.card(this);
        LinearLayout krow = new LinearLayout(this);
        krow.setGravity(Gravity.CENTER_VERTICAL);
        killBox.addView(krow);
        TextView ktitle = UI.text(this, "Kill switch", 16, UI.TXT, true);
        krow.addView(ktitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        killToggle = UI.text(this, "OFF", 13, UI.TXT2, true);
        killToggle.setGravity(Gravity.CENTER);
        killToggle.setMinWidth(UI.dp(this, 64));
        killToggle.setMinHeight(UI.dp(this, 40)); // min touch target
        killOnBg = UI.round(this, UI.OK, 12, 0, 0);
        killOffBg = UI.round(this, UI.CARD2, 12, UI.LINE, 1);
        // Only flips the stored "killSwitch" flag and repaints the kill card; nothing in this
        // handler calls the service.
        killToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean on = !prefs.getBoolean("killSwitch", false);
                prefs.edit().putBoolean("killSwitch", on).apply();
                refreshKill();
            }
        });
        krow.addView(killToggle, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        killNote = UI.text(this, "", 13, UI.TXT2, false);
        killBox.addView(killNote, UI.wide(this, 6));
        killPhone = UI.text(this, "", 13, UI.TXT2, false);
        killBox.addView(killPhone, UI.wide(this, 8));

        LinearLayout kbtns = new LinearLayout(this);
        TextView open = UI.outlineButton(this, "Phone connection settings", UI.CYAN);
        open.setTextSize(13);
        open.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Not every phone has an activity for ACTION_VPN_SETTINGS; the
                // ActivityNotFoundException this would throw is a RuntimeException, so it ends in
                // a toast instead of a crash.
                try { startActivity(new Intent(Settings.ACTION_VPN_SETTINGS)); }
                catch (RuntimeException e) {
                    Toast.makeText(MainActivity.this, "Cannot open the settings on this phone.",
                        Toast.LENGTH_SHORT).show();
                }
            }
        });
        TextView privBtn = UI.outlineButton(this, "Location privacy", UI.VIOLET);
        privBtn.setTextSize(13);
        privBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { privacyDialog(); }
        });
        kbtns.addView(open, UI.col(this, 0));
        kbtns.addView(privBtn, UI.col(this, 8));
        killBox.addView(kbtns, UI.wide(this, 12));
        col.addView(killBox, UI.wide(this, 12));

        // Off state
        offBox = new LinearLayout(this);
        offBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout help = UI.card(this);
        help.setBackground(UI.tintCard(this, UI.GOLD, UI.ORANGE));
        help.addView(UI.text(this, "How to start", 16, UI.TXT, true));
        offHelp = UI.text(this, "Turn on Wi-Fi and mobile data. Then press the power button.", 14, UI.TXT2, false);
        help.addView(offHelp, UI.wide(this, 8));
        offBox.addView(help, UI.wide(this, 20));

        lastStopTv = UI.text(this, "", 13, UI.TXT2, false);
        // refreshMain shows this line only when no service is running and a "lastStop" reason is
        // stored.
        lastStopTv.setVisibility(View.GONE);
        offBox.addView(lastStopTv, UI.wide(this, 12));

        // Rebuilt by refreshOff whenever the stored byte counts change.
        storedBox = new LinearLayout(this);
        storedBox.setOrientation(LinearLayout.VERTICAL);
        offBox.addView(storedBox, UI.wide(this, 0));

        // Last crash, visible even when the phone has no ADB.
        crashBox = new LinearLayout(this);
        crashBox.setOrientation(LinearLayout.VERTICAL);
        // Visible only while shownCrash is non-empty; refreshOff decides this on every pass.
        crashBox.setBackground(UI.round(this, UI.tint(UI.BAD, 31), 20, UI.tint(UI.BAD, 153), 1));
        crashBox.setPadding(cp, cp, cp, cp);
        crashBox.addView(UI.text(this,
            "The app stopped with an error last time. Please send a screenshot of this:", 14, UI.TXT, true));
        crashText = UI.text(this, "", 11, UI.TXT2, false);
        crashText.setTypeface(Typeface.MONOSPACE);
        crashText.setTextIsSelectable(true);
        crashBox.addView(crashText, UI.wide(this, 10));
        offBox.addView(crashBox, UI.wide(this, 12));
        col.addView(offBox, UI.wide(this, 0));

        // On state
        onBox = new LinearLayout(this);
        onBox.setOrientation(LinearLayout.VERTICAL);

        // Shown from the moment the power goes on until the first snapshot
        // arrives.
        startingCard = UI.text(this, "Starting...", 18, UI.GOLD, true);
        startingCard.setGravity(Gravity.CENTER);
        startingCard.setBackground(UI.tintCard(this, UI.GOLD, UI.ORANGE));
        startingCard.setPadding(cp, UI.dp(this, 28), cp, UI.dp(this, 28));
        onBox.addView(startingCard, UI.wide(this, 20));

        liveBox = new LinearLayout(this);
        liveBox.setOrientation(LinearLayout.VERTICAL);

        // Combined live speed
        LinearLayout card = UI.card(this);
        card.setBackground(UI.tintCard(this, UI.CYAN, UI.VIOLET));
        card.addView(UI.text(this, "Total speed now", 14, UI.TXT2, true));
        LinearLayout speeds = new LinearLayout(this);
        TextView downNow = UI.text(this, "0", 40, UI.TXT, true);
        TextView upNow = UI.text(this, "0", 40, UI.TXT, true);
        LinearLayout dcol = new LinearLayout(this); dcol.setOrientation(LinearLayout.VERTICAL);
        TextView dl = UI.text(this, "Download", 13, UI.DOWN, true);
        dcol.addView(dl); dcol.addView(downNow, UI.lp(this, WRAP_CONTENT, WRAP_CONTENT, 6));
        dcol.addView(UI.text(this, "Mbps", 13, UI.TXT3, false),
            UI.lp(this, WRAP_CONTENT, WRAP_CONTENT, 4));
        LinearLayout ucol = new LinearLayout(this); ucol.setOrientation(LinearLayout.VERTICAL);
        TextView ul = UI.text(this, "Upload", 13, UI.UP, true);
        ucol.addView(ul); ucol.addView(upNow, UI.lp(this, WRAP_CONTENT, WRAP_CONTENT, 6));
        ucol.addView(UI.text(this, "Mbps", 13, UI.TXT3, false),
            UI.lp(this, WRAP_CONTENT, WRAP_CONTENT, 4));
        speeds.addView(dcol, UI.col(this, 0)); speeds.addView(ucol, UI.col(this, 8));
        card.addView(speeds, UI.wide(this, 14));

        // Created after the two text views exist, because each SmoothNumber writes into the view
        // it is given.
        downNum = new SmoothNumber(downNow); upNum = new SmoothNumber(upNow);
        liveBox.addView(card, UI.wide(this, 20));

        // Shown while either the snapshot's testing flag or the service's isTesting is true.
        checkingTv = UI.text(this, "Checking speed...", 14, UI.GOLD, true);
        checkingTv.setGravity(Gravity.CENTER);
        liveBox.addView(checkingTv, UI.wide(this, 12));

        // Shown while the snapshot lists fewer than two networks.
        hintTv = UI.text(this, "Turn on both Wi-Fi and mobile data", 14, UI.WARN, true);
        hintTv.setBackground(UI.round(this, UI.tint(UI.WARN, 31), 14, UI.tint(UI.WARN, 102), 1));
        hintTv.setPadding(cp, UI.dp(this, 12), cp, UI.dp(this, 12));
        liveBox.addView(hintTv, UI.wide(this, 12));

        netsBox = new LinearLayout(this);
        netsBox.setOrientation(LinearLayout.VERTICAL);
        liveBox.addView(netsBox, UI.wide(this, 0));

        LinearLayout dcard = UI.card(this);
        dcard.setBackground(UI.tintCard(this, UI.GOLD, UI.PINK));
        dcard.addView(UI.text(this, "Data used", 14, UI.TXT2, true));
        LinearLayout drow = new LinearLayout(this);
        dataNow = UI.cell(this, "Now"); dataToday = UI.cell(this, "Today");
        drow.addView(dataNow, UI.col(this, 0)); drow.addView(dataToday, UI.col(this, 8));
        dcard.addView(drow, UI.wide(this, 10));
        liveBox.addView(dcard, UI.wide(this, 12));

        checkBtn = UI.outlineButton(this, "Check speed", UI.CYAN);
        checkBtn.setTextSize(16);
        checkBtn.setMinHeight(UI.dp(this, 52));
        checkBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The running instance is read at tap time; if the service has stopped in the
                // meantime the tap does nothing. refreshMain disables the button while a
                // measurement runs.
                CombineService s = CombineService.instance;
                if (s != null) s.checkSpeed(true);
            }
        });
        liveBox.addView(checkBtn, UI.wide(this, 16));

        checkNote = UI.text(this, "This check uses some data.", 12, UI.TXT3, false);
        checkNote.setGravity(Gravity.CENTER);
        liveBox.addView(checkNote, UI.wide(this, 8));
        onBox.addView(liveBox, UI.wide(this, 0));
        col.addView(onBox, UI.wide(this, 0));

        // Details: off by default. A new user sees the numbers and nothing else;
        // the log and the internal counters are one tap away for when they matter.
        detailsCard = UI.card(this);
        // One tap target, sized for touch.
        detailsHead = UI.text(this, "", 14, UI.TXT2, true);
        detailsHead.setMinHeight(UI.dp(this, 32));
        detailsHead.setGravity(Gravity.CENTER_VERTICAL);
        detailsCard.addView(detailsHead, UI.wide(this, 0));
        detailsBody = UI.text(this, "", 12, UI.TXT2, false);
        detailsBody.setTypeface(Typeface.MONOSPACE);
        detailsBody.setLineSpacing(UI.dp(this, 2), 1f);
        detailsCard.addView(detailsBody, UI.wide(this, 10));
        sendLogBtn = UI.outlineButton(this, "Send log to my seller", UI.GOLD);
        sendLogBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Fresh numbers with the report.
                License.get(MainActivity.this).sendReport("log", detailsText());
                Toast.makeText(MainActivity.this, "Sent", Toast.LENGTH_SHORT).show();
            }
        });
        detailsCard.addView(sendLogBtn, UI.wide(this, 14));
        detailsHead.setOnClickListener(new View.OnClickListener() {
            // Calls refresh at once so the body appears or hides without waiting up to a second
            // for the next tick.
            public void onClick(View v) { detailsOpen = !detailsOpen; refresh(); }
        });
        col.addView(detailsCard, UI.wide(this, 24));

        // Ad banner, below all controls so it never gets in the way.
        adSlot = new AdSlot(this);
        col.addView(adSlot, UI.lp(this, MATCH_PARENT, UI.dp(this, 60), 16));

        mainScroll = new ScrollView(this);
        // setFillViewport stretches the column to the screen height when its content is shorter,
        // so the page gradient reaches the bottom.
        mainScroll.setFillViewport(true);
        mainScroll.setBackgroundColor(UI.BG);
        mainScroll.addView(col);
    }

    /**
     * Shared factory for tab-like controls: the mode tabs, place buttons, Daily and Monthly tabs
     * and the saver and app buttons. The 48dp minimum height keeps each a comfortable touch
     * target.
     */
    TextView segment(String t) {
        TextView v = UI.text(this, t, 15, UI.TXT2, true);
        v.setGravity(Gravity.CENTER);
        v.setMinHeight(UI.dp(this, 48));
        int hp = UI.dp(this, 6); v.setPadding(hp, 0, hp, 0);
        return v;
    }

    /**
     * Assigned in buildMain and read by refreshVpn and refreshBlocked.
     */
    TextView vpnStatus, vpnNote, vpnUseTv, vpnNotTv, vpnNotCap, vpnSaverBtn, vpnAppsBtn;
    LinearLayout vpnAppsRow, blockedBox;

    // One input row: a rounded dark box around the text field.
    LinearLayout field(EditText et, int imeNext) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setGravity(Gravity.CENTER_VERTICAL);
        wrap.setBackground(UI.round(this, UI.CARD2, 14, UI.LINE, 1));
        et.setTextColor(UI.TXT);
        et.setHintTextColor(UI.TXT3);
        et.setTextSize(16f);
        // Removing the EditText's own background leaves only the rounded wrapper as its frame; the
        // weight of 1 lets a trailing view, such as the Show button, sit after it in the same row.
        et.setBackground(null);
        et.setImeOptions(imeNext);
        et.setMinHeight(UI.dp(this, 52));
        int pad = UI.dp(this, 14);
        et.setPadding(pad, 0, pad, 0);
        wrap.addView(et, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return wrap;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes onResume's later handleDeepLink(getIntent()) see this intent;
        // handleDeepLink clears the data after reading it, so the code is sent once even though
        // both paths run.
        setIntent(intent);
        handleDeepLink(intent);
    }

    // After the Google page the person taps "Open Shaheen Software", which comes
    // back through here with the code and finishes the sign-in with no typing.
    void handleDeepLink(Intent intent) {
        try {
            // Any exception while reading the link is swallowed, so a malformed link leaves the
            // screen unchanged.
            if (intent == null) return;
            Uri u = intent.getData();
            if (u == null) return;
            intent.setData(null); // handle it once
            // Only the scheme and the "open" host checked here are accepted; any other link is
            // still consumed by the setData(null) above and ignored.
            if (!"shaheensoftware".equals(u.getScheme())) return;
            if (!"open".equals(u.getHost())) return;
            String code = u.getQueryParameter("k");
            // The sign-in result arrives later through License, which calls licenseListener, or at
            // the next tick.
            if (code != null) License.get(this).googleCode(code);
        } catch (Exception ignored) { }
    }

    /**
     * Holds the live numbers; refreshMain keeps it hidden, with startingCard shown, until the
     * running service has a snapshot.
     */
    LinearLayout liveBox;
    TextView startingCard, killToggle;

    void refreshKill() {
        boolean on = prefs.getBoolean("killSwitch", false);
        // The background only changes when the state flips; the text and colour are cheap and are
        // set on every pass.
        if (killShown == null || killShown != on) {
            killShown = on;
            killToggle.setBackground(on ? killOnBg : killOffBg);
        }
        killToggle.setText(on ? "ON" : "OFF");
        killToggle.setTextColor(on ? UI.ON_GOLD : UI.TXT2); // dark ink on bright teal
        // The note gains an extra sentence while no other location is chosen.
        boolean enabled = prefs.getBoolean("vpnOn", false);
        killNote.setText("If you chose another location and it stops working (plan ended, "
            + "no permission), nothing goes out, instead of apps going out with your real address."
            + (enabled ? "" : " It only matters while another location is chosen.")
            + "\nWhile it is paused, all apps that use Shaheen Software are paused, also apps "
            + "that are not in your \"Only used for\" list.");

        // Reads the state the phone reports, collected by the service.
        int st = CombineService.alwaysOn;
        if (CombineService.killPaused) {
            killPhone.setText("PAUSED now: " + CombineService.killWhy);
        } else if (st == 0) {
            killPhone.setText("Phone setting: start Shaheen Software to see it.");
        } else if (st == 1) {
            killPhone.setText("Phone setting: \"Always-on\" is OFF. For the strongest "
                + "protection turn it ON, with \"Block connections without it\", in the "
                + "phone's connection settings.");
        } else if (st == 2) {
            killPhone.setText("Phone setting: \"Always-on\" is ON. For the strongest "
                + "protection also turn on \"Block connections without it\".");
        } else {
            killPhone.setText("Phone setting: \"Always-on\" and \"Block connections without it\" "
                + "are ON. Strongest protection.");
        }
        // Red while paused, green only for state 3, grey otherwise.
        killPhone.setTextColor(CombineService.killPaused ? UI.BAD
            : st == 3 ? UI.OK : UI.TXT2);
    }

    // Lists the launcher apps that hold a location permission, each with a tap
    // to its permission screen.
    void privacyDialog() {
        PackageManager pm = getPackageManager();
        // Only apps with a launcher entry are listed; a package with several launcher activities
        // appears once thanks to seen, and this app itself is skipped.
        Intent probe = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<android.content.pm.ResolveInfo> list = pm.queryIntentActivities(probe, 0);
        final ArrayList<String[]> apps = new ArrayList<String[]>();
        HashSet<String> seen = new HashSet<String>();
        for (android.content.pm.ResolveInfo ri : list) {
            String pkg = ri.activityInfo.packageName;
            if (pkg.equals(getPackageName()) || !seen.add(pkg)) continue;
            // Fine location wins: an app that holds both permissions is described as able to use
            // the exact place.
            boolean precise = pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                pkg) == PackageManager.PERMISSION_GRANTED;
            boolean roughOnly = pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                pkg) == PackageManager.PERMISSION_GRANTED;
            // Only apps that can read the location are relevant here.
            if (!precise && !roughOnly) continue;
            String label = String.valueOf(ri.loadLabel(pm));
            apps.add(new String[]{label, pkg,
                precise ? "can use the exact place" : "approximate place only"});
        }
        // Sorted by label, case-insensitively, so the order does not depend on capital letters.
        Collections.sort(apps, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                return a[0].compareToIgnoreCase(b[0]);
            }
        });

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(this, 20);
        col.setPadding(p, UI.dp(this, 8), p, UI.dp(this, 8));
        TextView info = new TextView(this);
        info.setText("Shaheen Software cannot see your location and does not ask for that "
            + "permission. Websites that only see your internet address see the place of "
            + "the server you chose.\n\nApps that hold the phone's location permission "
            + "can still tell where you are (GPS, Wi-Fi, mobile towers). To stop that, set "
            + "them to \"Approximate\" or \"Don't allow\". Tap an app to open its "
            + "permission screen.");
        info.setTextSize(14);
        col.addView(info);
        if (apps.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("\nNo app on this list has the location permission.");
            col.addView(none);
        }
        for (final String[] a : apps) {
            TextView row = new TextView(this);
            row.setText(a[0] + "\n" + a[2]);
            row.setTextSize(15);
            row.setMinHeight(UI.dp(this, 52));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, UI.dp(this, 8), 0, UI.dp(this, 8));
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // a[1] is the package name, turned into a package: URI for that app's
                        // settings screen; a phone without that screen gets a toast instead.
                        startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", a[1], null)));
                    } catch (RuntimeException e) {
                        Toast.makeText(MainActivity.this,
                            "Cannot open the settings for this app.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            col.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        // The rows go into a ScrollView because the list can be longer than the dialog.
        ScrollView sv = new ScrollView(this);
        sv.addView(col);
        new AlertDialog.Builder(this)
            .setTitle("Location privacy")
            .setView(sv)
            .setPositiveButton("Close", null)
            .show();
    }

    // ---- How-to: language menu.
    // The phone's own language is used until the user picks one.
    int howLang() {
        // An empty stored code means no choice yet and falls back to the phone's language; a
        // stored code is mapped by HowTo.indexOf, whose result howCard uses directly as an index
        // into HowTo's arrays.
        String code = prefs.getString("howLang", "");
        return code.length() == 0 ? HowTo.phoneDefault() : HowTo.indexOf(code);
    }

    /**
     * Called once for each page, so each page gets its own independent card and its own show
     * runnable; after a language is picked only the card whose menu was used reruns show.
     */
    LinearLayout howCard(Context c) {
        final LinearLayout card = UI.card(c);
        final TextView head = UI.text(c, "How to use  -  tap to show", 14, UI.TXT2, true);
        head.setMinHeight(UI.dp(c, 32));
        head.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(head, UI.wide(c, 0));
        final TextView body = UI.text(c, "", 14, UI.TXT, false);
        body.setLineSpacing(UI.dp(c, 3), 1f);
        body.setTextIsSelectable(true);
        body.setVisibility(View.GONE); // hidden until tapped
        card.addView(body, UI.wide(c, 10));
        final TextView lang = UI.outlineButton(c, "", UI.CYAN);
        lang.setVisibility(View.GONE);
        card.addView(lang, UI.wide(c, 14));
        // Reads the preference fresh on every run, so it is used both for the first fill and after
        // each choice.
        final Runnable show = new Runnable() {
            public void run() {
                int i = howLang();
                body.setText(HowTo.text(i));
                boolean rtl = HowTo.RTL[i];
                // Lay the text out in its own direction and align it by gravity.
                body.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
                body.setTextDirection(rtl ? View.TEXT_DIRECTION_RTL
                    : View.TEXT_DIRECTION_LTR);
                body.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                // LEFT and RIGHT, not START and END, fix the side for each language regardless of
                // the layout direction set above.
                body.setGravity(rtl ? Gravity.RIGHT : Gravity.LEFT);
                lang.setText("Language: " + HowTo.NAMES[i]);
            }
        };
        // Run once here so the text and the button label are ready before the card is first
        // opened.
        show.run();
        lang.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The last row opens Google Translate for any other language.
                String[] items = new String[HowTo.NAMES.length + 1];
                for (int i = 0; i < HowTo.NAMES.length; i++) items[i] = HowTo.NAMES[i];
                items[HowTo.NAMES.length] = "Other language (Google Translate)";
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Language")
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            // An index past the last code means the extra row; otherwise the
                            // picked code is stored and show redraws this card.
                            if (which >= HowTo.CODES.length) {
                                HowTo.translate(MainActivity.this);
                                return;
                            }
                            prefs.edit().putString("howLang", HowTo.CODES[which]).apply();
                            show.run();
                        }
                    })
                    .show();
            }
        });
        // The language button and the text are only shown while the card is
        // opened.
        head.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The current visibility of body is the only open/closed state; there is no
                // separate field.
                boolean open = body.getVisibility() != View.VISIBLE;
                body.setVisibility(open ? View.VISIBLE : View.GONE);
                lang.setVisibility(open ? View.VISIBLE : View.GONE);
                head.setText(open ? "How to use  -  tap to hide" : "How to use  -  tap to show");
            }
        });
        return card;
    }

    // ---- Ad panel. Tapping it asks the person to contact their seller.
    LinearLayout adChip(Context c) {
        LinearLayout chip = new LinearLayout(c);
        chip.setOrientation(LinearLayout.HORIZONTAL);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setBackground(UI.round(c, UI.CARD2, 18, UI.LINE, 1));
        chip.setPadding(UI.dp(c, 10), UI.dp(c, 6), UI.dp(c, 14), UI.dp(c, 6));
        // The launcher icon, if the app has one.
        int icon = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
        if (icon != 0) {
            ImageView img = new ImageView(c);
            img.setImageResource(icon);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                UI.dp(c, 26), UI.dp(c, 26));
            ip.rightMargin = UI.dp(c, 10);
            chip.addView(img, ip);
        }
        TextView msg = UI.text(c, "Your ad can be here. Ask your seller.", 13, UI.TXT2, false);
        chip.addView(msg, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView tag = UI.text(c, "Ad", 11, UI.TXT3, true);
        chip.addView(tag, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        chip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Advertise here")
                    .setMessage("Your advert can show here, at the bottom of this screen and "
                        + "under the sign-in screen. Ask your seller how.")
                    .setPositiveButton("OK", null)
                    .show();
            }
        });
        return chip;
    }

    // ---- Data control: two boxes, one per network. Each one is a switch, and
    // once OFF the box stays SMALL (switch and label only). Turning it ON opens
    // the settings inside it.
    static final class DcBox {
        /**
         * Network name from CombineService.DC_NETS; also the suffix of this box's preference keys
         * "dcOn:", "dcHalf:" and "dcKind:".
         */
        String name;
        TextView toggle, value, daily, monthly, usage, state;
        LinearLayout body, bar;
        View barFill, barRest;
        GradientDrawable tgOn, tgOff, selDaily, selMonthly, fOk, fWarn, fBad;
        /**
         * shownOn and shownKind stay null and shownFill -1 until refreshDc first paints this box,
         * which forces that first pass to set every background.
         */
        Boolean shownOn, shownKind;
        int shownFill = -1;
    }
    /**
     * Indexed like CombineService.DC_NETS; refreshDc skips null entries.
     */
    final DcBox[] dc = new DcBox[2];
    /**
     * Comma-joined package list that refreshBlocked last drew; empty means no rows are shown, null
     * that the next refresh redraws.
     */
    String blockedShown = "";

    TextView dcStepBtn(String t) {
        TextView v = UI.text(this, t, 22, UI.TXT, true);
        v.setGravity(Gravity.CENTER);
        v.setBackground(UI.round(this, UI.CARD, 12, UI.LINE, 1));
        return v;
    }

    LinearLayout dcBoxFor(int idx) {
        // idx is 0 or 1, coming from the loop in buildMain.
        final String name = CombineService.DC_NETS[idx];
        final DcBox d = new DcBox();
        d.name = name;
        dc[idx] = d;
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setBackground(UI.round(this, UI.CARD2, 14, UI.LINE, 1));
        int bp = UI.dp(this, 12);
        b.setPadding(bp, bp, bp, bp);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(UI.text(this, name, 14, UI.TXT, true),
            new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        d.toggle = UI.text(this, "OFF", 13, UI.TXT2, true);
        d.toggle.setGravity(Gravity.CENTER);
        d.toggle.setMinWidth(UI.dp(this, 56));
        d.toggle.setMinHeight(UI.dp(this, 40));
        d.toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stores the opposite of what CombineService.dcOn reports now, so the default used
                // there decides what the first tap does.
                prefs.edit().putBoolean("dcOn:" + name,
                    !CombineService.dcOn(prefs, name)).apply();
                refreshDc();
            }
        });
        top.addView(d.toggle, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        b.addView(top);

        d.body = new LinearLayout(this);
        d.body.setOrientation(LinearLayout.VERTICAL);
        // refreshDc makes the body visible exactly when this network's switch is on.
        d.body.setVisibility(View.GONE); // shown only while the switch is ON
        // Limit in half-GB steps.
        LinearLayout stepper = new LinearLayout(this);
        stepper.setGravity(Gravity.CENTER_VERTICAL);
        TextView minus = dcStepBtn("\u2212");     // real minus sign
        TextView plus = dcStepBtn("+");
        // Each step moves the stored count of half-GB units by one; dcSet clamps the result, so
        // minus at 0.5 GB (1 unit) stays at 1 unit.
        minus.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            dcSet(name, CombineService.dcHalf(prefs, name) - 1); }});
        plus.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            dcSet(name, CombineService.dcHalf(prefs, name) + 1); }});
        d.value = UI.text(this, "", 18, UI.TXT, true);
        d.value.setGravity(Gravity.CENTER);
        d.value.setMinHeight(UI.dp(this, 44));
        // Tapping the value opens dcType for typing a limit directly.
        d.value.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dcType(name); }
        });
        stepper.addView(minus, new LinearLayout.LayoutParams(UI.dp(this, 44), UI.dp(this, 44)));
        stepper.addView(d.value, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        stepper.addView(plus, new LinearLayout.LayoutParams(UI.dp(this, 44), UI.dp(this, 44)));
        d.body.addView(stepper, UI.wide(this, 8));

        // Daily and Monthly are tabs inside a segmented bar.
        LinearLayout kind = new LinearLayout(this);
        kind.setBackground(UI.round(this, UI.CARD, 12, UI.LINE, 1));
        int kp = UI.dp(this, 3); kind.setPadding(kp, kp, kp, kp);
        d.daily = segment("Daily");
        d.monthly = segment("Monthly");
        // All drawables are made once per box, so refreshDc only swaps existing instances.
        d.selDaily = UI.grad(this, UI.GOLD, UI.ORANGE, 12);
        d.selMonthly = UI.grad(this, UI.GOLD, UI.ORANGE, 12);
        d.tgOn = UI.round(this, UI.OK, 12, 0, 0);
        d.tgOff = UI.round(this, UI.CARD, 12, UI.LINE, 1);
        d.fOk = UI.round(this, UI.OK, 3, 0, 0);
        d.fWarn = UI.round(this, UI.WARN, 3, 0, 0);
        d.fBad = UI.round(this, UI.BAD, 3, 0, 0);
        d.daily.setTextSize(13); d.monthly.setTextSize(13);
        d.daily.setMinHeight(UI.dp(this, 40)); d.monthly.setMinHeight(UI.dp(this, 40));
        d.daily.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The stored kind is "day" or "month"; CombineService.dcMonthly reads it back in
            // refreshDc.
            prefs.edit().putString("dcKind:" + name, "day").apply(); refreshDc(); }});
        d.monthly.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            prefs.edit().putString("dcKind:" + name, "month").apply(); refreshDc(); }});
        kind.addView(d.daily, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        kind.addView(d.monthly, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        d.body.addView(kind, UI.wide(this, 8));

        d.usage = UI.text(this, "", 12, UI.TXT2, false);
        d.usage.setGravity(Gravity.CENTER);
        d.body.addView(d.usage, UI.wide(this, 10));

        // Plain bar, not a seek bar: it only displays progress.
        d.bar = new LinearLayout(this);
        d.bar.setBackground(UI.round(this, UI.LINE, 3, 0, 0));
        d.barFill = new View(this);
        d.barRest = new View(this);
        // Fill and rest split the bar by weight: refreshDc sets the fill to the used fraction and
        // the rest to the remainder, so no pixel sizes are computed. The starting weights 0 and 1
        // draw an empty bar.
        d.bar.addView(d.barFill, new LinearLayout.LayoutParams(0, UI.dp(this, 6), 0f));
        d.bar.addView(d.barRest, new LinearLayout.LayoutParams(0, UI.dp(this, 6), 1f));
        d.body.addView(d.bar, UI.wide(this, 6));
        d.state = UI.text(this, "", 12, UI.BAD, true);
        d.state.setGravity(Gravity.CENTER);
        d.state.setVisibility(View.GONE);
        d.body.addView(d.state, UI.wide(this, 6));

        b.addView(d.body);
        return b;
    }

    void dcSet(String name, int half) {
        // Clamps to 1..2000 half-GB units, that is 0.5 GB to 1000 GB; for example 2001 is stored
        // as 2000 and 0 as 1.
        prefs.edit().putInt("dcHalf:" + name, Math.max(1, Math.min(2000, half))).apply();
        refreshDc();
    }

    // Type the limit instead of tapping through the steps.
    void dcType(final String name) {
        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_NUMBER
            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setHint("GB, for example 2.5");
        // The stored value counts half-GB units, so 5 units shows as 2.5.
        double cur = CombineService.dcHalf(prefs, name) / 2.0;
        // Locale.US keeps a decimal point in the pre-filled text, which parses without the comma
        // swap below.
        et.setText(String.format(Locale.US, "%.1f", cur));
        et.setSelection(et.length());
        int pad = UI.dp(this, 20);
        LinearLayout box = new LinearLayout(this);
        box.setPadding(pad, UI.dp(this, 8), pad, 0);
        box.addView(et, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        new AlertDialog.Builder(this)
            .setTitle(name + ": limit in GB")
            .setMessage("Steps of 0.5 GB. The smallest limit is 0.5 GB.")
            .setView(box)
            .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    double v;
                    // A comma becomes a point so "2,5" parses as 2.5; text that does not parse
                    // becomes -1 and is rejected below.
                    try { v = Double.parseDouble(
                        et.getText().toString().trim().replace(',', '.')); }
                    catch (RuntimeException e) { v = -1; }
                    // Written as !(v >= 0.5) so NaN, which parseDouble returns for the text "NaN",
                    // is rejected as well.
                    if (!(v >= 0.5)) {
                        Toast.makeText(MainActivity.this, "Type a number from 0.5 up.",
                            Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Capping at 1000 first keeps the doubled value inside dcSet's range. Rounding
                    // to whole half-GB units: 2.3 becomes round(4.6) = 5, or 2.5 GB, and 0.7
                    // becomes round(1.4) = 1, or 0.5 GB.
                    dcSet(name, (int) Math.round(Math.min(v, 1000) * 2));
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Repaints both data-control boxes from the preferences and the service's counters; called on
     * every refresh and right after each tap inside a box.
     */
    void refreshDc() {
        for (DcBox d : dc) {
            if (d == null) continue;
            boolean on = CombineService.dcOn(prefs, d.name);
            boolean monthly = CombineService.dcMonthly(prefs, d.name);
            // Every switch shows its state, like every other switch in the app.
            d.toggle.setText(on ? "ON" : "OFF");
            d.toggle.setTextColor(on ? UI.ON_GOLD : UI.TXT2);
            if (d.shownOn == null || d.shownOn != on) {
                d.shownOn = on; // colours assigned only when the state changes
                d.toggle.setBackground(on ? d.tgOn : d.tgOff);
            }
            d.body.setVisibility(on ? View.VISIBLE : View.GONE);
            // A box that is switched off skips the usage lookups entirely.
            if (!on) continue;
            long limit = CombineService.dcLimit(prefs, d.name);
            long used = CombineService.dcUsed(this, prefs, d.name);
            // The shown value comes from the stored half-GB count, not from dcLimit, so it matches
            // the stepper's own units.
            d.value.setText(String.format(Locale.US, "%.1f GB",
                CombineService.dcHalf(prefs, d.name) / 2.0));

            if (d.shownKind == null || d.shownKind != monthly) {
                d.shownKind = monthly;
                d.daily.setBackground(monthly ? null : d.selDaily);
                d.daily.setTextColor(monthly ? UI.TXT2 : UI.ON_GOLD);
                d.monthly.setBackground(monthly ? d.selMonthly : null);
                d.monthly.setTextColor(monthly ? UI.ON_GOLD : UI.TXT2);
            }
            d.usage.setText((monthly ? "This month: " : "Today: ") + CombineService.size(used)
                + " of " + CombineService.size(limit)
                + (monthly ? "\nStarts again on the 1st of each month"
                    : "\nStarts again every day at midnight"));
            // A simple progress scale that turns yellow near the limit and red
            // when it is reached.
            float frac = limit <= 0 ? 1f : Math.min(1f, used / (float) limit);
            ((LinearLayout.LayoutParams) d.barFill.getLayoutParams()).weight = frac;
            ((LinearLayout.LayoutParams) d.barRest.getLayoutParams()).weight = 1f - frac;
            // 2 is full, 1 is 90% or more, 0 is below that; the drawable changes only when this
            // kind changes.
            int fillKind = frac >= 1f ? 2 : frac >= 0.9f ? 1 : 0;
            if (fillKind != d.shownFill) {
                d.shownFill = fillKind;
                d.barFill.setBackground(fillKind == 2 ? d.fBad : fillKind == 1 ? d.fWarn : d.fOk);
            }
            // Changing weights alone does not relayout the bar, so a new layout pass is requested
            // here.
            d.bar.requestLayout();
            // Plain number checks, not the float fraction: used*10 >= limit*9 is the whole-number
            // form of "at least 90%".
            if (used >= limit) {
                d.state.setText("Limit reached. Switched off until "
                    + (monthly ? "next month" : "tomorrow")
                    + ", or raise the limit.");
                d.state.setVisibility(View.VISIBLE);
            } else if (used * 10 >= limit * 9) {
                d.state.setTextColor(UI.WARN);
                d.state.setText("Almost at the limit.");
                d.state.setVisibility(View.VISIBLE);
            } else {
                d.state.setVisibility(View.GONE);
            }
            // The red colour for a reached limit is set after the branch, because the warning
            // branch gives the same view orange and would otherwise leave it orange.
            if (used >= limit) d.state.setTextColor(UI.BAD);
        }
        dcPausedTv.setVisibility(CombineService.dcPaused
            ? View.VISIBLE : View.GONE);
    }

    // Typing the code shown on the browser page, when the link back to the app
    // does not open it.
    void askGoogleCode() {
        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        et.setHint("ABCD-EFGH");
        et.setSingleLine(true);
        et.setTextSize(22);
        et.setGravity(Gravity.CENTER);
        LinearLayout box = new LinearLayout(this);
        box.setPadding(UI.dp(this, 24), UI.dp(this, 8), UI.dp(this, 24), 0);
        box.addView(et, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        new AlertDialog.Builder(this)
            .setTitle("Code from the browser page")
            .setView(box)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // googleCode returns false when it does not accept the text; the dialog has
                    // already closed by then, so the toast is the only feedback.
                    if (!License.get(MainActivity.this).googleCode(et.getText().toString())) {
                        Toast.makeText(MainActivity.this,
                            "That does not look like the code (8 letters and numbers).",
                            Toast.LENGTH_LONG).show();
                    }
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Builds the signed-out page; etPass is created here and used by doSignIn, doGoogle and
     * applyScreen, so this must run before any of them.
     */
    void buildSignIn() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_VERTICAL);
        col.setBackground(pageBg());
        int p = UI.dp(this, 20);
        col.setPadding(p, UI.dp(this, 32), p, UI.dp(this, 32));

        GradText brand = new GradText(this,
            new int[]{UI.GOLD, UI.ORANGE, UI.PINK});
        brand.setText("SHAHEEN SOFTWARE");
        brand.setTextSize(20f);
        brand.setTypeface(Typeface.DEFAULT_BOLD);
        brand.setLetterSpacing(0.12f);
        brand.setIncludeFontPadding(false);
        LinearLayout.LayoutParams bp = UI.lp(this, WRAP_CONTENT, WRAP_CONTENT, 0);
        bp.gravity = Gravity.CENTER_HORIZONTAL;
        col.addView(brand, bp);

        TextView sub = UI.text(this, "Wi-Fi and mobile data, together", 14, UI.TXT2, false);
        sub.setGravity(Gravity.CENTER);
        col.addView(sub, UI.wide(this, 8));

        TextView ver = UI.text(this, appVerLabel, 12, UI.TXT3, false);
        ver.setGravity(Gravity.CENTER);
        col.addView(ver, UI.wide(this, 2));

        LinearLayout one = UI.card(this);
        one.setBackground(UI.tintCard(this, UI.GOLD, UI.PINK));
        signTitle = UI.text(this, "Sign in", 20, UI.TXT, true);
        one.addView(signTitle);

        one.addView(UI.text(this, "User id", 13, UI.TXT2, true), UI.wide(this, 16));
        etUser = new EditText(this);
        // No suggestions, so the keyboard does not learn or offer user ids.
        etUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etUser.setHint("Your user id");
        one.addView(field(etUser, EditorInfo.IME_ACTION_NEXT), UI.wide(this, 6));

        one.addView(UI.text(this, "Password", 13, UI.TXT2, true), UI.wide(this, 14));
        etPass = new EditText(this);
        etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPass.setHint("Your password");
        LinearLayout passRow = field(etPass, EditorInfo.IME_ACTION_DONE);
        showPass = UI.text(this, "Show", 14, UI.CYAN, true);
        showPass.setGravity(Gravity.CENTER);
        showPass.setMinHeight(UI.dp(this, 48));
        showPass.setPadding(UI.dp(this, 14), 0, UI.dp(this, 14), 0);
        showPass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                passVisible = !passVisible;
                // getSelectionEnd is -1 when the field has no cursor; the end of the text is used
                // then.
                int sel = etPass.getSelectionEnd();
                if (sel < 0) sel = etPass.length();
                etPass.setInputType(InputType.TYPE_CLASS_TEXT | (passVisible
                    ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // Changing the input type can change the typeface; keep it the same.
                etPass.setTypeface(Typeface.DEFAULT);
                // The saved cursor position is restored after the input type change, clipped to
                // the current length.
                etPass.setSelection(Math.min(sel, etPass.length()));
                showPass.setText(passVisible ? "Hide" : "Show");
            }
        });
        passRow.addView(showPass, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        one.addView(passRow, UI.wide(this, 6));
        etPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int action, KeyEvent e) {
                // The keyboard's Done key on the password field starts the same sign-in as the
                // button.
                if (action == EditorInfo.IME_ACTION_DONE) { doSignIn(); return true; }
                return false;
            }
        });

        signError = UI.text(this, "", 14, UI.BAD, true);
        signError.setVisibility(View.GONE);
        one.addView(signError, UI.wide(this, 14));

        signBtn = UI.text(this, "Sign in", 18, UI.ON_GOLD, true);
        signBtn.setGravity(Gravity.CENTER);
        signBtn.setMinHeight(UI.dp(this, 56));
        GradientDrawable btnBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{UI.GOLD, UI.ORANGE, UI.PINK});
        btnBg.setCornerRadius(UI.dp(this, 16));
        GradientDrawable btnMask = UI.round(this, 0xFFFFFFFF, 16, 0, 0);
        // The mask limits the ripple to the button's rounded shape.
        signBtn.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55FFFFFF), btnBg, btnMask));
        signBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { doSignIn(); }
        });
        one.addView(signBtn, UI.wide(this, 18));

        signProgress = UI.text(this, "Signing in, please wait...", 13, UI.GOLD, false);
        signProgress.setGravity(Gravity.CENTER);
        signProgress.setVisibility(View.GONE);
        one.addView(signProgress, UI.wide(this, 8));

        orTv = UI.text(this, "or", 13, UI.TXT3, false);
        orTv.setGravity(Gravity.CENTER);
        one.addView(orTv, UI.wide(this, 12));

        googleBtn = new LinearLayout(this);
        googleBtn.setOrientation(LinearLayout.HORIZONTAL);
        googleBtn.setGravity(Gravity.CENTER);
        googleBtn.setMinimumHeight(UI.dp(this, 52));
        googleBtn.setPadding(UI.dp(this, 16), 0, UI.dp(this, 16), 0);
        googleBtn.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
            UI.round(this, 0xFF131314, 16, 0xFF8E918F, 1), UI.round(this, 0xFFFFFFFF, 16, 0, 0)));
        // The Google mark, if the app has it.
        int gIcon = getResources().getIdentifier("ic_google_g", "drawable", getPackageName());
        if (gIcon != 0) {
            ImageView gImg = new ImageView(this);
            gImg.setImageResource(gIcon);
            gImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                UI.dp(this, 20), UI.dp(this, 20));
            gp.rightMargin = UI.dp(this, 12);
            googleBtn.addView(gImg, gp);
        }
        googleTv = UI.text(this, "Sign in with Google", 16, 0xFFE3E3E3, true);
        googleBtn.addView(googleTv, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        googleBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { doGoogle(); }
        });
        one.addView(googleBtn, UI.wide(this, 8));

        // Cancel for a Google attempt that never finished.
        googleCancel = UI.text(this, "Cancel", 14, UI.CYAN, true);
        googleCancel.setGravity(Gravity.CENTER);
        googleCancel.setMinHeight(UI.dp(this, 48));
        googleCancel.setVisibility(View.GONE);
        googleCancel.setOnClickListener(new View.OnClickListener() {
            // Shown only while License reports that a Google attempt is waiting; refreshSignIn
            // controls its visibility.
            public void onClick(View v) { License.get(MainActivity.this).googleCancel(); }
        });
        one.addView(googleCancel, UI.wide(this, 2));

        googleCodeLink = UI.text(this, "Type the code from the browser page", 14, UI.CYAN, true);
        googleCodeLink.setGravity(Gravity.CENTER);
        googleCodeLink.setMinHeight(UI.dp(this, 48));
        googleCodeLink.setVisibility(View.GONE);
        googleCodeLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { askGoogleCode(); }
        });
        one.addView(googleCodeLink, UI.wide(this, 2));

        signSwitch = UI.text(this, "New here? Create a free account", 15, UI.CYAN, true);
        signSwitch.setGravity(Gravity.CENTER);
        signSwitch.setMinHeight(UI.dp(this, 48));
        signSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Switching mode during a request is ignored, so the texts cannot change under a
                // request in flight.
                if (License.get(MainActivity.this).busy()) return;
                signUpMode = !signUpMode;
                localError = "";
                refreshSignIn();
            }
        });
        one.addView(signSwitch, UI.wide(this, 6));
        col.addView(one, UI.wide(this, 24));

        signUpdate = UI.text(this, "", 14, UI.BAD, true);
        signUpdate.setGravity(Gravity.CENTER_VERTICAL);
        signUpdate.setMinHeight(UI.dp(this, 48));
        signUpdate.setBackground(UI.round(this, UI.tint(UI.BAD, 34), 16, UI.tint(UI.BAD, 153), 1));
        int up = UI.dp(this, 16);
        signUpdate.setPadding(up, UI.dp(this, 12), up, UI.dp(this, 12));
        signUpdate.setVisibility(View.GONE);
        signUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { Updater.tap(MainActivity.this); }
        });
        col.addView(signUpdate, UI.wide(this, 14));

        // Tap to copy the phone id.
        phoneTv = UI.text(this, "", 13, UI.TXT3, false);
        phoneTv.setGravity(Gravity.CENTER);
        phoneTv.setMinHeight(UI.dp(this, 48));
        // Read once when the page is built; the copy handler reads the phone id again at tap time.
        phoneTv.setText("Phone ID: " + License.get(this).phoneId());
        phoneTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(
                    ClipData.newPlainText("Phone ID", License.get(MainActivity.this).phoneId()));
                Toast.makeText(MainActivity.this, "Copied", Toast.LENGTH_SHORT).show();
            }
        });
        col.addView(phoneTv, UI.wide(this, 16));

        signHint = UI.text(this, "Ask your seller for a user id and password", 13, UI.TXT2, false);
        signHint.setGravity(Gravity.CENTER);
        col.addView(signHint, UI.wide(this, 4));

        col.addView(howCard(this), UI.wide(this, 16));
        // This AdSlot is not stored in a field, so refreshMain's hiding of adSlot never affects
        // it.
        col.addView(new AdSlot(this), UI.lp(this, MATCH_PARENT, UI.dp(this, 60), 16));

        signScroll = new ScrollView(this);
        signScroll.setFillViewport(true);
        signScroll.setBackgroundColor(UI.BG);
        signScroll.addView(col);
    }

    void doSignIn() {
        License l = License.get(this);
        if (l.busy()) return;   // ignore a second tap while the first one is still checking
        // The user id is trimmed but the password is kept exactly as typed, spaces included.
        String u = etUser.getText().toString().trim(), pw = etPass.getText().toString();
        if (u.length() == 0 || pw.length() == 0) {
            localError = signUpMode ? "Please choose a user id and a password."
                : "Please type your user id and password.";
            refreshSignIn(); return;
        }
        // The 8-character minimum only applies when creating an account; sign-in sends any
        // non-empty password.
        if (signUpMode && pw.length() < 8) {
            localError = "Choose a password of 8 or more characters.";
            refreshSignIn(); return;
        }
        localError = "";
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(etPass.getWindowToken(), 0);
        // No result is read here; the screen changes when License calls licenseListener or at the
        // next tick.
        if (signUpMode) l.signUp(u, pw); else l.signIn(u, pw);
    }

    void doGoogle() {
        License l = License.get(this);
        // Ignored while a request is in progress or a Google attempt is already waiting.
        if (l.busy() || l.googleWaiting()) return;
        localError = "";
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(etPass.getWindowToken(), 0);
        l.googleStart();
    }

    /**
     * Repaints every sign-in control from License's state; called by refresh on each tick and
     * after local input errors.
     */
    void refreshSignIn() {
        License l = License.get(this);
        boolean waiting = l.googleWaiting();

        // While anything is checking, everything that starts another check is
        // locked, so a second tap cannot send another request.
        boolean busy = l.busy() || waiting;
        signBtn.setEnabled(!busy);
        signBtn.setAlpha(busy ? 0.5f : 1f);
        signProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        // While waiting for Google the text moves through three stages: a rejected code, Google
        // done but code not yet received, and still waiting. Otherwise it names the current
        // request.
        signProgress.setText(waiting
            ? (l.googleCodeBad()
                ? "That code is not right. Check the code on the browser page and type it again."
                : l.googleCodeNeeded()
                    ? "Google is done. On the browser page tap \"Open Shaheen Software\". "
                      + "If that does not open this app, tap \"Type the code\" below and "
                      + "enter the code shown on that page."
                    : "Waiting for Google... When you have finished there, tap "
                      + "\"Open Shaheen Software\" on that page.")
            : (signUpMode ? "Creating your account, please wait..." : "Signing in, please wait..."));
        googleTv.setText(signUpMode ? "Sign up with Google" : "Sign in with Google");

        googleBtn.setEnabled(!busy);
        googleBtn.setAlpha(busy ? 0.5f : 1f);
        googleCancel.setVisibility(waiting ? View.VISIBLE : View.GONE);
        googleCodeLink.setVisibility(waiting ? View.VISIBLE : View.GONE);
        orTv.setVisibility(waiting ? View.GONE : View.VISIBLE);

        signTitle.setText(signUpMode ? "Create free account" : "Sign in");
        signBtn.setText(signUpMode ? "Create account" : "Sign in");
        signSwitch.setText(signUpMode ? "Already have an account? Sign in"
            : "New here? Create a free account");
        signSwitch.setVisibility(busy ? View.GONE : View.VISIBLE);
        etUser.setHint(signUpMode ? "Choose a user id" : "Your user id");
        etPass.setHint(signUpMode ? "Choose a password (8 or more characters)" : "Your password");
        signHint.setText(signUpMode
            ? "Free demo: 7 days, once for each phone. Includes your own location and one other country (5 GB)."
            : "Ask your seller for a user id and password");

        // The activity's own message wins over License's lastError, and a null from License counts
        // as no error.
        String err = localError.length() > 0 ? localError : l.lastError();
        if (err == null) err = "";
        // Errors stay hidden while busy, so an old error does not show under a new request.
        if (busy || err.length() == 0) {
            signError.setVisibility(View.GONE);
        } else {
            signError.setText(err);
            signError.setVisibility(View.VISIBLE);
        }

        // Offer the update right here, since the main screen is not reachable
        // before sign-in.
        boolean needs = l.tooOld()
            || err.toLowerCase(Locale.US).indexOf("update the app") >= 0;
        if (needs) {
            // Prefetch starts only when Updater is not already running, ready or failed, so
            // repeated refreshes do not start it twice.
            if (!Updater.running && !Updater.ready && !Updater.failed) Updater.prefetch(this);
            String u = Updater.state;
            signUpdate.setText("Update required\n"
                + (u.length() > 0 ? u : "Tap to update now"));
            signUpdate.setVisibility(View.VISIBLE);
        } else signUpdate.setVisibility(View.GONE);
    }

    // Show the right screen, switching only when the signed-in state changes.
    void applyScreen() {
        License l = License.get(this);
        boolean signed = l.signedIn();
        // shownSignedIn is null before the first call, so the first call always sets a content
        // view; after that setContentView runs only on a flip, not every second.
        if (shownSignedIn == null || shownSignedIn != signed) {
            shownSignedIn = signed;
            if (signed) {
                signUpMode = false;
                setContentView(mainScroll);
            } else {
                // Leaving the main page through sign-out clears the typed password and any stale
                // local error.
                etPass.setText("");
                localError = "";
                setContentView(signScroll);
            }
        }
    }

    void confirmSignOut() {
        new AlertDialog.Builder(this)
            .setTitle("Sign out?")
            .setMessage("You can sign in again with Google (if you used it) or with your user id and password.")
            .setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { License.get(MainActivity.this).signOut(); }
            })
            .setNegativeButton("Cancel", null).show();
    }

    // ---- VPN (location).
    void setVpn(boolean on, String srv) {
        // addPlace passes on=false with a null server for "My location", and on=true with a server
        // code otherwise.
        CombineService.setVpn(this, on, srv);
        refresh();
    }

    // One-tap allow for apps that Data saver just blocked. Each app is added to
    // the chosen list, so it keeps using the location that was chosen.
    void refreshBlocked(boolean on) {
        // When Data saver is not in use the list is empty, which clears the box below.
        List<String[]> top = on ? CombineService.recentBlocked(this) : new ArrayList<String[]>();
        // Rebuilding the list wipes the button being tapped, so do it only when
        // the list actually changed, not on every one-second refresh.
        StringBuilder sig = new StringBuilder();
        // Only package names form the signature, so a change in a try count alone does not redraw
        // the rows.
        for (String[] e : top) sig.append(e[1]).append(',');
        if (sig.toString().equals(blockedShown)) return;
        blockedShown = sig.toString();
        blockedBox.removeAllViews();
        // An empty list hides the box; the signature is already stored, so the next empty list
        // returns early.
        if (top.isEmpty()) { blockedBox.setVisibility(View.GONE); return; }
        blockedBox.setVisibility(View.VISIBLE);
        blockedBox.addView(UI.text(this,
            "Blocked by Data saver just now. Tap Allow if one of these should connect:",
            12, UI.WARN, true));
        for (final String[] e : top) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(UI.text(this, e[0] + "  (" + e[2] + " tries)", 14, UI.TXT, false),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView allow = UI.outlineButton(this, "Allow", UI.OK);
            allow.setTextSize(13);
            allow.setMinHeight(UI.dp(this, 40));
            allow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Appends the package to the stored comma list under the current mode; an
                    // empty list gets the package alone, so no leading comma appears.
                    String cur = CombineService.vpnApps(MainActivity.this);
                    CombineService.setVpnApps(MainActivity.this,
                        CombineService.vpnAppMode(MainActivity.this),
                        cur.length() == 0 ? e[1] : cur + "," + e[1]);
                    // Both caches are reset so the next refresh redraws the app boxes and the
                    // blocked rows; null equals no list's signature, not even an empty one.
                    vpnAppsShown = ""; blockedShown = null;
                    Toast.makeText(MainActivity.this, e[0] + " is allowed now",
                        Toast.LENGTH_SHORT).show();
                    refresh();
                }
            });
            row.addView(allow, new LinearLayout.LayoutParams(UI.dp(this, 84), WRAP_CONTENT));
            blockedBox.addView(row, UI.wide(this, 6));
        }
    }

    /**
     * With updateOnly the whole location card is hidden and nothing else is computed.
     */
    void refreshVpn(boolean updateOnly) {
        License l = License.get(this);
        boolean available = l.vpnPlan();
        vpnBox.setVisibility(updateOnly ? View.GONE : View.VISIBLE);
        if (updateOnly) return;
        // The stored switch only counts when the plan includes locations.
        boolean on = available && prefs.getBoolean("vpnOn", false);
        List<String[]> srv = available ? l.vpnServers() : new ArrayList<String[]>();
        String cur = prefs.getString("vpnSrv", "");
        boolean valid = false;
        for (String[] s : srv) if (s[0].equals(cur)) valid = true;
        // A stored server missing from the current list falls back to the first server for display
        // only; the preference is not rewritten.
        if (!valid && !srv.isEmpty()) cur = srv.get(0)[0];

        // Rebuilt only when something visible changed (selection, server list,
        // or the on/off bit).
        StringBuilder selSig = new StringBuilder(on ? cur : "pk");
        for (String[] s : srv) selSig.append('|').append(s[0]).append(s[1]);
        if (!selSig.toString().equals(vpnListShown)) {
            vpnListShown = selSig.toString();
            vpnServersRow.removeAllViews();
            addPlace("My location", !on, null);
            for (String[] s : srv) addPlace(s[1], on && s[0].equals(cur), s[0]);
        }

        // Everything below reflects what the service last reported.
        CombineService s = CombineService.instance;
        String state;
        int col = 0; // 0 = text colour, 1 = teal, 2 = yellow
        String note;
        // Three cases: off, on with no service running, and on with a service that reports its own
        // heading, line and tone.
        if (!on) {
            state = "My location - your own internet";
            note = !available ? "Other locations are not part of your plan. Everything goes out directly."
                : srv.isEmpty() ? "Other locations are part of your plan. Your seller has not added one yet."
                : "Choose a location above.";
        } else if (s == null) {
            state = "Selected: " + (!placeName(srv, cur).isEmpty() ? placeName(srv, cur) : "Location");
            note = srv.isEmpty() ? "Waiting for the server list..." : "Press the power button to start.";
        } else {
            state = s.vpnHead.isEmpty() ? "Location ON" : s.vpnHead;
            note = s.vpnLine;
            if (s.vpnTone == 1) col = 1; else if (s.vpnTone == 2) col = 2;
            // Monthly fair-usage limit of the plan.
            long cap = l.vpnQuotaMb();
            // Integer division for GB: 1500 MB shows as "1 GB", 800 shows as "800 MB".
            if (cap > 0) note += "\nFair usage limit: "
                + (cap >= 1000 ? (cap / 1000) + " GB" : cap + " MB") + " a month";
        }
        vpnStatus.setText(state);
        vpnStatus.setTextColor(col == 1 ? UI.OK : col == 2 ? UI.WARN : UI.TXT);
        vpnNote.setText(note);

        // Data saver. Only Android 10 and newer have it.
        boolean canSaver = Build.VERSION.SDK_INT >= 29;
        boolean saver = CombineService.dataSaverActive(this);
        boolean wantSaver = CombineService.dataSaverAsked(this);
        vpnSaverBtn.setVisibility(canSaver ? View.VISIBLE : View.GONE);
        vpnSaverBtn.setText(saver ? "Data saver: ON" : "Data saver: OFF");
        vpnSaverBtn.setTextColor(saver ? UI.OK : UI.TXT2);
        vpnSaverBtn.setBackground(saver
            ? UI.round(this, UI.tint(UI.OK, 48), 14, UI.OK, 1.5f)
            : UI.round(this, UI.CARD2, 14, UI.LINE, 1));
        if (saver) {
            // The long counter is clamped before the int cast so a huge count cannot wrap
            // negative.
            int n = s != null && s.engine != null ? (int) Math.min(Integer.MAX_VALUE, s.engine.blockedFlows.get()) : 0;
            vpnNote.setText(vpnNote.getText()
                + "\nData saver ON: by default only Chrome and Play Store use the internet. Tap Choose apps to allow more, for example WhatsApp."
                + (n > 0 ? " (" + n + " attempts of other apps blocked)" : ""));
        } else if (wantSaver && canSaver) {
            vpnNote.setText(vpnNote.getText()
                + "\nData saver is off: choose at least one app and use the mode \"Only the apps I tick\".");
        }

        // One-tap allow, only while the service runs with Data saver on.
        refreshBlocked(saver && s != null);

        // The two lists can get tall; they scroll their own contents instead of
        // pushing every later button down the page.
        boolean showApps = on || saver;
        vpnAppsRow.setVisibility(showApps ? View.VISIBLE : View.GONE);
        vpnAppsBtn.setVisibility(showApps && canSaver ? View.VISIBLE : View.GONE);
        if (showApps) {
            // Read it here, not inside the text, so the redraw trigger and the
            // displayed value can never disagree.
            String list = CombineService.vpnAppMode(this) + "|" + CombineService.vpnApps(this)
                + "|" + saver;
            if (!list.equals(vpnAppsShown)) {
                vpnAppsShown = list;
                // Two boxes, one for each list.
                String[] parts = appsSummary();
                vpnUseTv.setText(parts[0]);
                vpnNotTv.setText(parts[1]);
                vpnNotCap.setText(saver ? "Blocked" : "Not used for");
                vpnNotCap.setTextColor(saver ? UI.WARN : UI.TXT3);
            }
        }
    }

    /**
     * Falls back to the package name when the app cannot be looked up, for example after it was
     * removed.
     */
    String appLabel(String pkg) {
        try {
            return String.valueOf(getPackageManager().getApplicationLabel(
                getPackageManager().getApplicationInfo(pkg, 0)));
        } catch (Exception e) { return pkg; }
    }

    // Two summaries for the two boxes; each box answers one question by itself.
    String[] appsSummary() {
        // Below API 29 the summary is fixed, since no app selection applies there.
        if (Build.VERSION.SDK_INT < 29) return new String[]{"All apps (choosing apps needs Android 10 or newer)", "None"};
        int mode = CombineService.vpnAppMode(this);
        String list = CombineService.vpnApps(this);
        boolean saver = CombineService.dataSaverActive(this);
        StringBuilder names = new StringBuilder();
        int n = 0;
        // Splitting an empty list yields one empty string, which the length check skips, so n
        // stays 0.
        for (String pkg : list.split(",")) {
            if (pkg.length() == 0) continue;
            // Only the first four labels are looked up. Example: six packages give "A, B, C, D and
            // 2 more".
            if (n < 4) {
                if (n > 0) names.append(", ");
                names.append(appLabel(pkg));
            }
            n++;
        }
        if (n > 4) names.append(" and ").append(n - 4).append(" more");

        // With Data saver active the mode is ignored and the ticked apps are shown as the only
        // ones allowed.
        if (saver) // only the ticked apps reach any network; everything else is blocked
            return new String[]{names.toString() + "\n(plus Play Store)",
                "All other apps. Play Store is always on."};
        // Mode 0: all apps, 1: only the ticked ones, 2: all except the ticked ones.
        if (mode == 0 || (mode == 2 && n == 0))
            return new String[]{"All apps", "None"};
        if (mode == 2)
            return new String[]{"All other apps", names.toString()};
        if (n == 0) return new String[]{"No app yet. Tap Choose apps.", "All apps"};
        return new String[]{names.toString(), "All other apps"};
    }

    // A rounded panel that scrolls inside itself and stops growing at a readable
    // size. Returns the text view it holds.
    TextView lastCaption;
    TextView addAppsBox(LinearLayout row, String caption, int accent, float leftDp) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(UI.round(this, UI.CARD2, 14, UI.tint(accent, 153), 1));
        int p = UI.dp(this, 12);
        box.setPadding(p, p, p, p);
        TextView cap = UI.text(this, caption, 12, accent, true);
        box.addView(cap);
        TextView body = UI.text(this, "", 14, UI.TXT, false);
        // Height-capped scroll box.
        MaxScroll scroll = new MaxScroll(this, UI.dp(this, 130));
        scroll.addView(body);
        box.addView(scroll, UI.wide(this, 4));
        LinearLayout.LayoutParams lp = UI.col(this, leftDp);
        // MATCH_PARENT makes both boxes take the row's height, so a short list lines up with a
        // long one.
        lp.height = LinearLayout.LayoutParams.MATCH_PARENT; // both boxes the same height
        row.addView(box, lp);
        lastCaption = cap;
        return body;
    }

    // Never taller than a readable set of lines; overflow scrolls inside it.
    static final class MaxScroll extends ScrollView {
        final int max;
        MaxScroll(Context c, int maxPx) {
            super(c);
            max = maxPx;
            setOverScrollMode(OVER_SCROLL_NEVER);
            setVerticalScrollBarEnabled(true);
        }
        @Override protected void onMeasure(int w, int h) {
            // The height given by the parent is replaced by an AT_MOST limit of max pixels:
            // shorter content wraps, and taller content is cut to max and scrolls.
            super.onMeasure(w, MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST));
        }
        // Keep the touch from the page while this box can still scroll itself.
        @Override public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
             // While this box can still scroll either way the page is told not to intercept, so
             // the inner list scrolls; at neither end the page takes the gesture.
             if (getParent() != null)
                 getParent().requestDisallowInterceptTouchEvent(
                     canScrollVertically(1) || canScrollVertically(-1));
            return super.onInterceptTouchEvent(ev);
        }
    }
    // Turns data saver on or off. The status line confirms what really happened.
    void toggleSaver() {
        if (Build.VERSION.SDK_INT < 29) {
            Toast.makeText(this, "Data saver needs Android 10 or newer", Toast.LENGTH_LONG).show();
            return;
        }
        // The switch follows dataSaverActive, what is in effect now, not dataSaverAsked.
        if (CombineService.dataSaverActive(this)) {
            CombineService.setDataSaver(this, false);
            Toast.makeText(this, "Data saver off", Toast.LENGTH_SHORT).show();
        } else {
            CombineService.setDataSaver(this, true);
            // With no app chosen yet the picker opens right away, so the user can pick the app
            // that should keep its connection.
            if (CombineService.vpnApps(this).isEmpty()) {
                // No app chosen yet: ask for one right away.
                Toast.makeText(this, "Choose the app that may use the internet", Toast.LENGTH_LONG).show();
                chooseApps();
            } else {
                Toast.makeText(this, "Data saver on: other apps will show no internet", Toast.LENGTH_LONG).show();
            }
        }
        // Clearing the signature makes the next refreshVpn rewrite both app boxes.
        vpnAppsShown = ""; // force the descriptor to update
        refresh();
    }

    // Pick a mode, then tick the apps that the mode refers to.
    void chooseApps() {
        PackageManager pm = getPackageManager();
        Intent probe = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final ArrayList<String[]> apps = new ArrayList<String[]>();
        HashSet<String> seen = new HashSet<String>();
        for (android.content.pm.ResolveInfo ri : pm.queryIntentActivities(probe, 0)) {
            String p = ri.activityInfo.packageName;
            if (p.equals(getPackageName()) || !seen.add(p)) continue;
            apps.add(new String[]{String.valueOf(ri.loadLabel(pm)), p});
        }
        Collections.sort(apps, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) { return a[0].compareToIgnoreCase(b[0]); }
        });
        // The explanation and the title depend on whether Data saver was asked for.
        final boolean saver = CombineService.dataSaverAsked(this);

        final HashSet<String> chosen = new HashSet<String>();
        for (String p : CombineService.vpnApps(this).split(",")) if (p.length() > 0) chosen.add(p);
        // A one-element array because the radio listener, an inner class, must change it.
        final int[] mode = {CombineService.vpnAppMode(this)};

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(UI.CARD);
        int p = UI.dp(this, 16);
        col.setPadding(p, p, p, p);

        RadioGroup modes = new RadioGroup(this);
        String[] labels = {
                "All apps use this location",         // one place for everyone
                "Only the apps I tick use it",        // only these, others stay on my own internet
                "All apps use it except the ones I tick"}; // one place, minus my exceptions
        for (int i = 0; i < labels.length; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setText(labels[i]);
            rb.setTextColor(UI.TXT);
            // Ids start at 100, so mode i maps to id 100+i and back by subtracting 100.
            rb.setId(100 + i);
            modes.addView(rb);
        }
        modes.check(100 + mode[0]);
        modes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup g, int id) { mode[0] = id - 100; }
        });
        col.addView(modes);

        col.addView(UI.text(this,
            saver
                ? "Data saver needs the second choice (only the apps I tick). Play Store always works."
                : "Apps that do not use this location go out through your own internet, as before.",
            12, UI.TXT2, false), UI.wide(this, 6));

        // Every control created here is kept, so the search box can hide them
        // without rebuilding anything.
        final ArrayList<CheckBox> boxes = new ArrayList<CheckBox>();
        for (final String[] a : apps) {
            CheckBox cb = new CheckBox(this);
            boxes.add(cb);
            cb.setText(a[0]);
            cb.setTextColor(UI.TXT);
            // chosen starts from the whole stored list, so saved packages without a box here, such
            // as apps with no launcher entry, are written back unchanged on Save.
            cb.setChecked(chosen.contains(a[1]));
            cb.setMinHeight(UI.dp(this, 44)); // big enough to tap reliably
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton b, boolean on) {
                    if (on) chosen.add(a[1]); else chosen.remove(a[1]);
                }
            });
            col.addView(cb);
        }

        // The list is a weighted part of the panel: the search field keeps to
        // the top and the list takes every pixel left.
        ScrollView sv = new ScrollView(this);
        sv.addView(col);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(UI.CARD);
        EditText search = new EditText(this);
        search.setHint("Search apps");
        search.setSingleLine(true);
        search.setTextColor(UI.TXT);
        search.setHintTextColor(UI.TXT3);
        search.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        searchLp.setMargins(p, UI.dp(this, 8), p, 0);
        panel.addView(search, searchLp);
        // The weight of 1 with a height of 0 lets the list take all height left under the search
        // field.
        panel.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));    // takes what remains
        search.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) { }
            public void onTextChanged(CharSequence s, int st, int b, int c) { }
            public void afterTextChanged(android.text.Editable e) {
                // Case-insensitive substring match on the label; an empty query shows every box
                // again, and hidden boxes keep their ticks.
                String q = e.toString().trim().toLowerCase(Locale.US);
                for (CheckBox cb : boxes)
                    cb.setVisibility(q.length() == 0
                        || cb.getText().toString().toLowerCase(Locale.US).contains(q)
                        ? View.VISIBLE : View.GONE);
            }
        });

        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)       // solid surface: the page behind must not show
            .setTitle(saver ? "Apps that may use the internet" : "Apps that use this location")
            .setView(panel)                   // weighted list, makes full use of the screen
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    StringBuilder sb = new StringBuilder();
                    // chosen is a HashSet, so the saved list has no fixed order.
                    for (String s : chosen) {
                        if (sb.length() > 0) sb.append(',');
                        sb.append(s);
                    }
                    CombineService.setVpnApps(MainActivity.this, mode[0], sb.toString());
                    vpnAppsShown = "";
                    refresh();
                }
            })
            .show();
    }

    // Name behind a chosen server code.
    String placeName(List<String[]> srv, String code) {
        // Returns "" when the code is not in the list; refreshVpn then shows "Location" instead.
        for (String[] s : srv) if (s[0].equals(code)) return s[1];
        return "";
    }

    void addPlace(String txt, boolean sel, final String srv) {
        TextView t = segment(txt);
        t.setBackground(UI.round(this, sel ? UI.tint(UI.CYAN, 64) : UI.CARD2, 14,
            sel ? UI.CYAN : UI.LINE, sel ? 1.5f : 1));
        t.setTextColor(sel ? UI.TXT : UI.TXT2);
        t.setOnClickListener(new View.OnClickListener() {
            // A null server means the "My location" button, which turns the location off.
            public void onClick(View v) { if (srv == null) setVpn(false, null); else setVpn(true, srv); }
        });
        // The first button gets no leading margin and every later one gets 8dp.
        vpnServersRow.addView(t, UI.col(this, vpnServersRow.getChildCount() == 0 ? 0 : 8));
    }

    void setMode(int m) {
        // Stored first so refreshMain shows the choice even while no service runs; a running
        // service is also told directly.
        prefs.edit().putInt("mode", m).apply();
        CombineService s = CombineService.instance;
        if (s != null) s.setMode(m);
        refresh();
    }

    static int cmpVer(String a, String b) {
        // Examples: "1.0.10" vs "1.0.9" gives 1; "2.1" vs "2.1.0" gives 0, because a missing part
        // counts as 0.
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0, n = Math.max(pa.length, pb.length); i < n; i++) {
            // Compare numerically: "1.0.10" must beat "1.0.9", which a plain string
            // comparison gets wrong. Non-numeric parts count as 0.
            long x = i < pa.length ? num(pa[i]) : 0, y = i < pb.length ? num(pb[i]) : 0;
            if (x != y) return x > y ? 1 : -1;
        }
        return 0;
    }
    static long num(String s) {                      // numeric part of a version component
        // Reads leading digits only, at most nine of them: "10rc2" gives 10, "beta" gives 0, and
        // "1234567890" gives 123456789.
        long v = 0; for (int i = 0; i < s.length() && i < 9; i++) {
            int c = s.charAt(i); if (c < '0' || c > '9') break; v = v * 10 + (c - '0'); }
        return v;
    }
    // The server can require a newer version.
    boolean tooOld() {
        String need = License.get(this).minVersion();
        // A null or empty minimum from License means no version is required.
        return need != null && need.length() > 0 && cmpVer(appVer, need) < 0;
    }

    void toggle() {
        CombineService s = CombineService.instance;
        if (s != null) {
            // Running: ask the service to stop.
            startService(new Intent(this, CombineService.class)
                .setAction("com.soldezo.app.STOP"));
            return;
        }
        License l = License.get(this);
        if (tooOld()) {
            Toast.makeText(this, "Update required", Toast.LENGTH_LONG).show();
            return;
        }
        // Blocked for a new or non-paying user: a clear reason, no VPN start.
        if (!l.allowed()) {
            // The licence status text is the reason shown; refresh then repaints the locked state.
            Toast.makeText(this, l.status(), Toast.LENGTH_LONG).show();
            refresh();
            return;
        }
        // A new session may report a NEW crash, so the old one leaves the screen.
        shownCrash = "";
        // The stored crash is removed too, so refreshMain cannot report it again during the new
        // session.
        prefs.edit().remove("crash").apply();
        // prepare returns null when VPN consent has already been given; the result path is then
        // called directly with request code 1, as if the consent dialog had succeeded.
        Intent prep = VpnService.prepare(this);
        if (prep != null) startActivityForResult(prep, 1);
        else onActivityResult(1, RESULT_OK, null);
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        // A cancelled consent dialog or any other request code starts nothing.
        if (code == 1 && result == RESULT_OK) {
            // Re-check at the moment of starting too: the user may have signed
            // out meanwhile.
            if (License.get(this).allowed() && !tooOld())
                startForegroundService(new Intent(this, CombineService.class));
        }
    }

    // Refreshes the screen once a second.
    final Runnable tick = new Runnable() {
        public void run() {
            refresh();
            // Shared one-second clock, so the free-trial countdown stays live.
            License.get(MainActivity.this).tick();
            // Reposts itself every second until onPause removes it.
            handler.postDelayed(this, 1000);
        }
    };

    final License.Listener licenseListener = new License.Listener() {
        // Lets License push a change at once instead of waiting for the next tick.
        public void onLicenseChanged() { refresh(); }
    };

    @Override protected void onResume() {
        super.onResume();
        // Launched from the Google page on the phone? Finish the sign-in.
        handleDeepLink(getIntent());
        power.setActive(true);
        License.get(this).setListener(licenseListener); // wake the instant the server replies
        // post, not postDelayed, so the first refresh happens without a one-second wait.
        handler.post(tick);
    }
    @Override protected void onPause() {
        super.onPause();
        // Removing the tick first stops refreshes while the page is hidden; the listener is
        // dropped so License no longer calls into this paused activity.
        handler.removeCallbacks(tick);
        License.get(this).setListener(null);
        power.setActive(false); // freeze the ring while the screen is hidden
        downNum.cancel(); upNum.cancel();
    }

    void refresh() {
        // The right page is attached before it is repainted, so a sign-in or sign-out switches the
        // view before its contents are drawn.
        applyScreen();
        if (License.get(this).signedIn()) refreshMain(); else refreshSignIn();
    }

    // The details text, built on demand. Built only while the card is open
    // or when a report is sent.
    String detailsText() {
        CombineService s = CombineService.instance;
        // The snapshot reference is read once, so every line below comes from the same snapshot.
        CombineService.Snap sp = s == null ? null : s.snap;
        if (sp != null) {
            String log = sp.log == null ? "" : sp.log;
            String stalls = sp.stalls == null ? "" : sp.stalls;
            return "TCP flows: " + sp.tcp
                + "\nUDP flows: " + sp.udp
                + "\nResent: " + sp.resent
                + "\nResets: " + sp.resets
                + "\nStuck connections seen: " + sp.stallCount
                + "\n\n" + (log.isEmpty() ? "No messages yet." : log)
                + (stalls.isEmpty() ? "" : "\n\nStuck connections (no data for 8 s):\n" + stalls);
        }
        // With no snapshot, the static lastLog is shown, or a placeholder when it is empty.
        String lastLog = CombineService.lastLog;
        return lastLog != null && !lastLog.isEmpty() ? lastLog : "No messages yet.";
    }

    /**
     * Repaints the main page once per refresh from License, Updater, the preferences and the
     * running service; while it runs but has no snapshot yet, it returns early after showing the
     * starting card.
     */
    void refreshMain() {
        License l = License.get(this);
        // Report last time's crash at the first opportunity, right when the main
        // screen shows.
        String old = prefs.getString("crash", "");
        // The crash is sent once and removed from the preferences, but kept in shownCrash so
        // refreshOff keeps showing it until toggle starts a new session.
        if (old != null && old.length() > 0) {
            l.sendReport("crash", old);
            prefs.edit().remove("crash").apply();
            shownCrash = old; // and keep it on screen until the next session
        }
        boolean best = prefs.getInt("mode", 0) == 1;
        segCombine.setBackground(!best ? segCombineBg : null);
        segCombine.setTextColor(!best ? UI.ON_GOLD : UI.TXT2);
        segBest.setBackground(best ? segBestBg : null);
        segBest.setTextColor(best ? UI.ON_GOLD : UI.TXT2);
        modeNote.setText(best
            ? "Uses the fastest network only. The other one is kept as backup."
            : "Uses all networks together for the most speed.");

        CombineService s = CombineService.instance;
        boolean running = s != null;
        // A running service is left alone; only a stopped one is replaced by the
        // update screen.
        boolean updateOnly = tooOld() && !running;
        // Locked: not running, and not allowed to start.
        boolean locked = !running && (updateOnly || !l.allowed());

        dcBox.setVisibility(updateOnly ? View.GONE : View.VISIBLE);
        refreshDc();

        killBox.setVisibility(updateOnly ? View.GONE : View.VISIBLE);
        refreshKill();

        // What stopped last time, if it stopped itself.
        String lastReason = prefs.getString("lastStop", "");
        // The reason only shows while stopped; a running service hides it.
        boolean stopped = !running && lastReason.length() > 0;
        if (stopped) {
            String when = new SimpleDateFormat("d MMM, HH:mm", Locale.US)
                .format(new Date(prefs.getLong("lastStopAt", 0)));
            lastStopTv.setText("Last stop (" + when + "): " + lastReason);
            lastStopTv.setVisibility(View.VISIBLE);
        } else lastStopTv.setVisibility(View.GONE);

        // Subscription card (chip color by band). Only rebaked on band change.
        int band = l.level();
        subChip.setText(l.status()); subChip.setTextColor(UI.levelColor(band));
        // The background and chip drawables are rebuilt only when the band changes, while text and
        // colour are set on every pass.
        if (band != lastSubLevel) {
            lastSubLevel = band;
            int col = UI.levelColor(band);
            subCard.setBackground(UI.tintCard(this, col, UI.CYAN));
            int pad = UI.dp(this, 16);
            subCard.setPadding(pad, pad, pad, pad);
            subChip.setBackground(UI.round(this, UI.tint(col, 48), 14, col, 1));
            subChip.setPadding(UI.dp(this, 12), UI.dp(this, 6), UI.dp(this, 12), UI.dp(this, 6));
        }
        String uid = l.userId();
        UI.setCell(subUser, uid == null || uid.length() == 0 ? "-" : uid);
        int left = l.daysLeft();
        // A negative count shows "-"; 0 shows "Ends today", 1 "1 day left", 5 "5 days left".
        UI.setCell(subDays, left >= 0 ? (left == 0 ? "Ends today" : left == 1 ? "1 day left" : left + " days left") : "-");
        { // disabled while checking so a slow second tap cannot stack a request
            boolean busy = l.busy();
            subCheck.setText(busy ? "Checking..." : "Check again");
            subCheck.setEnabled(!busy);
            subCheck.setAlpha(busy ? 0.5f : 1f);
        }

        // Update available (the seller released a newer version)
        String latest = l.latestVersion();
        // newer is true only when the server's latest version is above appVer, for example "1.2"
        // against "1.1.9".
        boolean newer = latest != null && latest.length() > 0 && cmpVer(latest, appVer) > 0;
        String st = Updater.state;
        // An update the server requires is different from one it merely offers:
        // it gets a red card.
        boolean must = tooOld();
        // A required update gets the red style 1; an offered or already running or ready update
        // gets style 0.
        if (must) {
            if (!Updater.running && !Updater.ready && !Updater.failed) Updater.prefetch(this);
            updateCard.setText("Update required\n"
                + (st.length() > 0 ? st :
                   (latest != null && latest.length() > 0
                    ? "New version " + latest + " - tap to update now" : "Tap to update now")));
            styleUpdate(1);
            updateCard.setVisibility(View.VISIBLE);
        } else if (newer || Updater.running || Updater.ready) {
            updateCard.setText(st.length() > 0 ? st
                : "New version " + latest + " is ready - tap to update now");
            styleUpdate(0);
            updateCard.setVisibility(View.VISIBLE);
        } else updateCard.setVisibility(View.GONE);

        subCard.setVisibility(updateOnly ? View.GONE : View.VISIBLE);
        modeBox.setVisibility(updateOnly ? View.GONE : View.VISIBLE);
        refreshVpn(updateOnly);
        detailsCard.setVisibility(updateOnly ? View.GONE : View.VISIBLE);
        // The ad is hidden during a required update too.
        adSlot.setVisibility(updateOnly ? View.GONE : View.VISIBLE);

        // Locked only changes the look; toggle checks again on a press.
        power.setOn(running);
        power.setLocked(locked);
        power.setContentDescription(running ? "Power, on. Press to turn off."
            : locked ? "Power, locked. " + l.status()
                     : "Power, off. Press to turn on.");
        offBox.setVisibility(!running && !updateOnly ? View.VISIBLE : View.GONE);
        onBox.setVisibility(running ? View.VISIBLE : View.GONE);

        // Details card: tappable header, collapsed by default.
        detailsHead.setText(detailsOpen ? "Details  -  tap to hide" : "Details  -  tap to show");
        detailsBody.setVisibility(detailsOpen ? View.VISIBLE : View.GONE);
        sendLogBtn.setVisibility(detailsOpen ? View.VISIBLE : View.GONE);
        // The details text is only built while the card is open, since it can be long.
        if (detailsOpen) detailsBody.setText(detailsText());

        if (!running) {
            if (updateOnly) { powerLabel.setText("Update required"); powerLabel.setTextColor(UI.BAD); }
            else if (locked) { powerLabel.setText("Locked"); powerLabel.setTextColor(UI.BAD); }
            else { powerLabel.setText("OFF"); powerLabel.setTextColor(UI.TXT); }
            // Resets the speed numbers so a new session starts from zero.
            downNum.reset(); upNum.reset();
            refreshOff();
        } else {
            powerLabel.setText(best ? "ON - Best network" : "ON - Combine");
            powerLabel.setTextColor(UI.GOLD);
            CombineService.Snap sp = s.snap;
            if (sp == null) {
                // Running, but no snapshot has arrived yet.
                startingCard.setVisibility(View.VISIBLE);
                liveBox.setVisibility(View.GONE);
                downNum.reset(); upNum.reset();
                // Returning here skips the per-network cards, which keep whatever they last
                // showed.
                return;
            }
            startingCard.setVisibility(View.GONE);
            liveBox.setVisibility(View.VISIBLE);
            downNum.set(sp.down); upNum.set(sp.up);

            // While a network is being measured, say it plainly.
            boolean checking = sp.testing || s.isTesting();
            checkingTv.setVisibility(checking ? View.VISIBLE : View.GONE);
            checkBtn.setEnabled(!checking);
            checkBtn.setAlpha(checking ? 0.45f : 1f);

            UI.setCell(dataNow, UI.size(sp.session));
            UI.setCell(dataToday, UI.size(sp.today));

            CombineService.NetView[] nv = sp.nets == null ? new CombineService.NetView[0] : sp.nets;
            // Fewer than two networks means there is nothing to combine, so the hint asks for
            // both.
            hintTv.setVisibility(nv.length < 2 ? View.VISIBLE : View.GONE);

            // Repeated status updates REBIND cards, not delete and re-add them
            // every second.
            while (cards.size() < nv.length) {
                NetCard c = new NetCard(this);
                cards.add(c);
                netsBox.addView(c, UI.wide(this, 12));
            }
            while (cards.size() > nv.length) {
                NetCard extra = cards.remove(cards.size() - 1);
                netsBox.removeView(extra);
            }
            for (int i = 0; i < nv.length; i++) {
                // A null entry leaves its card showing the previous data.
                if (nv[i] != null) cards.get(i).bind(nv[i]);
            }
        }
    }

    // Restyle the update banner only when its state actually changes.
    void styleUpdate(int state) {
        // Runs the restyle only when the state differs from the last one drawn.
        if (state == lastUpdateStyle) return;
        lastUpdateStyle = state;
        int col = state == 1 ? UI.BAD : UI.WARN;
        updateCard.setTextColor(col);
        updateCard.setBackground(UI.round(this, UI.tint(col, 34), 16, UI.tint(col, 153), 1));
        int pad = UI.dp(this, 16);
        updateCard.setPadding(pad, UI.dp(this, 12), pad, UI.dp(this, 12));
    }

    /**
     * Fills the stopped page: stored data use per network and the last crash.
     */
    void refreshOff() {
        // Rebuild only when the numbers change.
        String[] nets = {"Wi-Fi", "Mobile data", "Ethernet"};
        StringBuilder sig = new StringBuilder(); long[][] b = new long[3][];
        // storedBytes gives [0] as today and [1] as total for each network; the signature joins
        // all six numbers, for example "120/900;0/0;0/0;".
        for (int i = 0; i < 3; i++) { b[i] = CombineService.storedBytes(this, nets[i]);
            sig.append(b[i][0]).append('/').append(b[i][1]).append(';'); }
        if (!sig.toString().equals(lastStoredSig)) {
            lastStoredSig = sig.toString();
            storedBox.removeAllViews();
            LinearLayout card = UI.card(this);
            card.setBackground(UI.tintCard(this, UI.CYAN, UI.GREEN));
            card.addView(UI.text(this, "Data used so far", 16, UI.TXT, true));
            boolean any = false;
            for (int i = 0; i < 3; i++) {
                // A network with zero total is skipped; if all three are zero, no card is added
                // and storedBox stays empty.
                if (b[i][1] == 0) continue; any = true;
                int col = NetIconView.typeColor(i);
                card.addView(UI.text(this, nets[i], 14, col, true), UI.wide(this, 14));
                LinearLayout row = new LinearLayout(this);
                LinearLayout today = UI.cell(this, "Today"); LinearLayout total = UI.cell(this, "Total");
                UI.setCell(today, UI.size(b[i][0])); UI.setCell(total, UI.size(b[i][1]));
                row.addView(today, UI.col(this, 0)); row.addView(total, UI.col(this, 8));
                card.addView(row, UI.wide(this, 6));
            }
            if (any) storedBox.addView(card, UI.wide(this, 12));
        }

        // Last crash, visible WITHOUT ADB.
        if (shownCrash.length() == 0) { crashBox.setVisibility(View.GONE); }
        else {
            crashBox.setVisibility(View.VISIBLE);
            // setText on unchanged multi-line text still invalidates and
            // re-measures it, so only set it when it really changed.
            if (!shownCrash.contentEquals(crashText.getText())) crashText.setText(shownCrash);
        }
    }
}
