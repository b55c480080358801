/*
 * Runs the server upgrade check and applies its result. The constructor shows a status message for
 * the mode, starts the ad banner thread and, unless a mode 1 or 3 check is already running, starts
 * run on another thread. run holds the App.exitCommand lock, posts the check, and hands the
 * response to AdConfigParser.parseConfig together with this screen. It then acts on the public
 * result fields: it syncs the stored papers, fetches the splash and logos, and chooses a screen or
 * dialog. An optional upgrade makes run wait on this screen until onCommand's continue handler
 * notifies it. After the check, run polls for popups and sends the classified usage reports.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Splash-style screen that runs one upgrade check on its own thread and loads an ad banner on a
 * second thread. Mode and first-launch flag belong to each instance; the running flag and message
 * are static and shared by all of them.
 */
public final class UpgradeCheckScreen extends BaseCanvas implements Runnable, ActionListener {
    /**
     * onCommand tells the buttons apart by identity. openUrlButton and confirmButton share label
     * 5, and continueButton and laterButton share label 6, but each belongs to a different dialog.
     */
    private final Command2 retryButton;
    private final Command2 openUrlButton;
    private final Command2 continueButton;
    private final Command2 confirmButton;
    private final Command2 laterButton;
    private final Command2 linkButton;

    /**
     * Modes 0 to 2 show a message at construction. Only mode 3 registers as instance. Modes 1 and
     * 3 are skipped while another check runs.
     */
    private short mode;
    /**
     * On first launch this screen is shown and results jump straight to a screen. Later checks ask
     * through confirm/later dialogs instead.
     */
    private boolean isFirstLaunch;
    /**
     * running is set only inside the lock and cleared in run's finally. The constructor reads it
     * without the lock, so it sees only a check that is between those two points.
     */
    private static boolean running;
    /**
     * The message is static, so whichever instance painted last shows the most recent message from
     * any check.
     */
    private static String pendingMessage;

    /**
     * localPaper is loaded at the start of run from paperKey. It stays null when nothing is stored
     * under that key.
     */
    private NewsItem localPaper;
    /**
     * paperKey is captured at construction, so the check asks about the paper that was current
     * when it was created.
     */
    private String paperKey;
    public String status;
    public String errorMessage;
    public String upgradeUrl;
    public boolean familyMode;

    public static String nonFamilyListUrl = "";
    public boolean singleMode;
    public String splashUrl;
    public static String friendSms;
    public boolean optionalUpgrade;
    /**
     * Only mode 3 checks register here, so a later mode 2 check can cancel them.
     */
    public static UpgradeCheckScreen instance;
    /**
     * cancelled is checked after parsing and after the category refresh, so a cancelled check
     * applies no screens or dialogs past those points.
     */
    public boolean cancelled;

    public UpgradeCheckScreen(short checkMode, boolean firstLaunch) {
        super(null);
        this.retryButton = new Command2(App.strings[25], null, null, 4, 1);
        this.openUrlButton = new Command2(App.strings[5], null, null, 4, 1);
        this.continueButton = new Command2(App.strings[6], null, null, 3, 1);
        this.confirmButton = new Command2(App.strings[5], null, null, 4, 1);
        this.laterButton = new Command2(App.strings[6], null, null, 3, 1);
        this.linkButton = new Command2(App.strings[7], null, null, 4, 1);
        mode = checkMode;
        isFirstLaunch = firstLaunch;

        String[] lines;
        // Each message string is split on "##" into two lines joined by a newline. Mode 3 shows
        // nothing.
        switch (checkMode) {
            case 0:
                lines = StringUtil.split(App.strings[26], "##");
                this.showMessage(new StringBuffer().append(lines[0]).append("\n").append(lines[1]).toString());
                break;
            case 1:
                lines = StringUtil.split(App.strings[27], "##");
                this.showMessage(new StringBuffer().append(lines[0]).append("\n").append(lines[1]).toString());
                break;
            case 2:
                lines = StringUtil.split(App.strings[30], "##");
                this.showMessage(new StringBuffer().append(lines[0]).append("\n").append(lines[1]).toString());
                break;
            default:
                break;
        }

        if (firstLaunch) {
            AppRunner.getInstance().show(this);
        }

        // The banner thread starts for every instance, including one whose check is skipped just
        // below.
        new Thread(new Runnable() {
            public final void run() {
                UpgradeCheckScreen.startAdBanner(UpgradeCheckScreen.this);
            }
        }).start();

        // A mode 1 or 3 request during a running check is dropped. Modes 0 and 2 always start a
        // thread, which then blocks on the lock until the current check ends or pauses.
        if (running && (checkMode == 1 || checkMode == 3)) return;

        if (checkMode == 3) instance = this;
        // A mode 2 check supersedes a running mode 3 check: that check stops at its next cancelled
        // test, and this one runs after it.
        if (checkMode == 2 && running && instance != null) {
            instance.cancelled = true;
        }

        if (App.currentPaper != null) {
            this.paperKey = App.currentPaper.key;
        }

        new Thread(this).start();
    }

    private void showMessage(String message) {
        pendingMessage = message;
        // The message is stored before the repaint so that paint picks it up.
        this.refresh();
    }

    public final void onCommand(Command2 cmd) {
        if (cmd == this.openUrlButton || cmd == this.linkButton) {
            try {
                // platformRequest opens upgradeUrl. A ConnectionNotFoundException is ignored, and
                // the app is destroyed either way.
                App.midlet.platformRequest(this.upgradeUrl);
            } catch (ConnectionNotFoundException ignored) {}
            App.midlet.destroyApp(true);
            return;
        }
        if (cmd == this.continueButton) {
            App.popupVisible = false;
            RecordStorage.recordStep(6);
            // This notify wakes run, which is blocked in wait on this same monitor during an
            // optional upgrade. Without it that check, and with it the check lock, would never be
            // released.
            synchronized (this) { this.notify(); }
            if (isFirstLaunch) AppRunner.getInstance().show(this);
            else AppRunner.getInstance().show(AppRunner.home);
            return;
        }
        if (cmd == this.confirmButton) {
            if (this.familyMode) App.showScreen(5);
            else if (this.singleMode && this.localPaper.key.equals(App.npKey))
                App.showScreen(10);
            else AppRunner.getInstance().show(AppRunner.home);
            return;
        }
        if (cmd == this.laterButton) {
            if (this.familyMode) {
                // If the family list update left no stored member for the current paper, the user
                // is sent to screen 5 with message 32 instead of home.
                NewsItem members = RecordStorage.loadMember(App.npKey);
                if (members == null) {
                    App.showScreen(5);
                    App.showDialog(null, App.strings[32], 2, null, null, null, null, false, false);
                    return;
                }
            } else if (this.singleMode && this.localPaper.key.equals(App.npKey)) {
                AppRunner.home.openPaper(App.currentPaper, false);
            }
            AppRunner.getInstance().show(AppRunner.home);
            return;
        }
        if (cmd == this.retryButton) {
            // Retry starts a fresh mode 0 first-launch check, which shows itself.
            new UpgradeCheckScreen((short) 0, true);
            return;
        }
        if (cmd == App.exitCommand) {
            App.midlet.notifyDestroyed();
        }
    }

    public final void run() {
        boolean updated = false;
        // This lock serialises all checks, including the polling at the end. A new check blocks
        // until the previous one has finished, or until its polls pause between requests.
        synchronized (App.exitCommand) {
            running = true;
            try {
                this.localPaper = RecordStorage.loadMember(this.paperKey);

                // "src" is read from the MIDlet's application descriptor and appended only when it
                // is present.
                String srcProperty = App.midlet.getAppProperty("src");
                String paperParam = "";
                if (this.paperKey != null) paperParam = this.paperKey;
                String npListVer = "";
                if (App.npListVer != null) npListVer = App.npListVer;
                String ctListVer = "";
                if (this.localPaper != null) ctListVer = this.localPaper.categoryListVersion;

                // The request body gets empty values for any missing paper key, paper list version
                // or stored category version, e.g. "&npKey=&npListVer=".
                String params = new StringBuffer().append("act=upgradeCheck&fKey=")
                    .append(App.fKey).append("&npKey=").append(paperParam)
                    .append("&npListVer=").append(npListVer)
                    .append("&ctListVer=").append(ctListVer)
                    .append("&splashId=").append(App.splashId)
                    .append(srcProperty != null ? new StringBuffer().append("&src=").append(srcProperty).toString() : "")
                    .append("&conType=").append(NetworkLoader.useSocket).toString();

                RecordStorage.recordStep(10);
                // The check counts as aborted until the server has answered it.
                App.aborted = true;
                // If this fetch throws, aborted stays true and the catch block offers retry or
                // exit.
                byte[] response = NetworkLoader.getInstance().fetchWithRedirects(new HttpRequest(2,
                    params,
                    "POST", App.buildUsageReport(false), 1, null, false));
                App.aborted = false;

                Vector papers = AdConfigParser.parseConfig(response, this);
                if (this.cancelled) return;

                // Either of these two statuses confirms the server answered, so the usage reports
                // stored on the device are dropped.
                if ("Success".equals(this.status) || "paperDeleted".equals(this.status)) {
                    RecordStorage.deleteStore("USAGE_REPORTS");

                    if ("paperDeleted".equals(this.status)) {
                        // The server dropped the current paper, so it is deleted locally and the
                        // user lands on screen 5 with the server's message or the default string
                        // 32.
                        RecordStorage.deleteMember(this.localPaper);
                        App.showScreen(5);
                        App.showDialog(null, this.errorMessage != null ? this.errorMessage : App.strings[32],
                            2, null, null, null, null, false, false);
                        return;
                    }

                    RecordStorage.recordStep(8);
                    App.serverUrl = App.defaultServerUrl;

                    // The suffix is appended by NetworkLoader to later requests. A 240x320 screen
                    // gives "&client=j2me&res=240x320&tableType=…".
                    NetworkLoader.urlSuffix = new StringBuffer()
                        .append("&client=j2me&res=").append(width).append("x").append(height)
                        .append("&tableType=").append(App.tableType)
                        .append("&clientId=").append(App.clientId)
                        .append("&appVer=").append(App.appVer)
                        .append("&brand=").append(App.brand)
                        .append("&isReg=").append(App.isRegistered ? "Y" : "N")
                        .append("&imgFmt=").append(App.imgFmt).toString();

                    NetworkLoader.baseUrl = App.serverUrl;

                    if (this.upgradeUrl != null) {
                        // If optionalUpgrade is set but no popup is visible, the check carries on
                        // with no dialog.
                        if (this.optionalUpgrade && App.popupVisible) {
                            // wait here releases only this screen's monitor. The App.exitCommand
                            // lock stays held, so other checks are blocked until continue is
                            // chosen. Opening the URL ends the app instead.
                            App.showDialog(null, App.strings[33], 1,
                                this.openUrlButton, this.continueButton, this, null, false, false);
                            synchronized (this) { this.wait(); }
                        } else if (!this.optionalUpgrade) {
                            // A forced upgrade offers only the link button and ends the check
                            // without syncing papers.
                            App.showDialog(null, App.strings[34], 1,
                                this.linkButton, null, this, null, false, false);
                            return;
                        }
                    }

                    NewsItem paperMember;
                    if (this.familyMode) {
                        if (isFirstLaunch) {
                            String[] lines = StringUtil.split(App.strings[29], "##");
                            this.showMessage(new StringBuffer().append(lines[0]).append("\n").append(lines[1]).toString());
                        }

                        // An empty family list is an error, except in mode 1, where it still
                        // counts as an update.
                        if (papers.size() > 0) {
                            Vector existingFamily = RecordStorage.loadMembers("IN_FAMILY_LIST");
                            Vector nonFamily = null;

                            int i;
                            // The first pass marks each server paper that was not already stored
                            // in the family list as new. It stops early once aborted is set.
                            for (i = 0; i < papers.size() && !App.aborted; i++) {
                                NewsItem paper = (NewsItem) papers.elementAt(i);
                                if (!existingFamily.contains(paper)) paper.isNew = true;
                            }

                            // Stored family papers that the server no longer lists are deleted.
                            for (i = 0; i < existingFamily.size(); i++) {
                                NewsItem paper = (NewsItem) existingFamily.elementAt(i);
                                if (!papers.contains(paper)) RecordStorage.deleteMember(paper);
                            }

                            nonFamily = RecordStorage.loadMembers("NON_FAMILY_LIST");
                            // Papers that have moved into the family list are removed from the
                            // non-family list.
                            for (i = 0; i < nonFamily.size(); i++) {
                                NewsItem paper = (NewsItem) nonFamily.elementAt(i);
                                if (papers.contains(paper)) RecordStorage.deleteMember(paper);
                            }

                            for (i = 0; i < papers.size(); i++) {
                                NewsItem paper = (NewsItem) papers.elementAt(i);
                                if (App.downloadLogos) {
                                    // Logos are fetched only when App.downloadLogos is set. A
                                    // failed or invalid download stores a null logo.
                                    paper.logo = fetchBytes(paper.logoUrl);
                                }
                                // A paper with no stored categories under the "hunt" fKey is saved
                                // with categoryListVersion "0" and the first flag false. Every other paper is
                                // saved with the flag true.
                                if (0 >= RecordStorage.loadCategories(paper.key).size()
                                    && "hunt".equals(App.fKey)) {
                                    paper.categoryListVersion = "0";
                                    RecordStorage.saveMember(paper, false, false);
                                } else {
                                    RecordStorage.saveMember(paper, true, false);
                                }
                            }
                        } else if (mode != 1) {
                            throw new Exception();
                        }
                        updated = true;

                    } else if (this.singleMode) {
                        if (isFirstLaunch) {
                            String[] lines = StringUtil.split(App.strings[30], "##");
                            this.showMessage(new StringBuffer().append(lines[0]).append("\n").append(lines[1]).toString());
                        }

                        NewsItem singlePaper = null;
                        // Updates only when the server returns exactly one paper that has
                        // categories. The previously stored logo is carried over.
                        if (papers.size() == 1) singlePaper = (NewsItem) papers.elementAt(0);

                        if (singlePaper != null && singlePaper.categories.size() > 0) {
                            singlePaper.logo = this.localPaper.logo;
                            singlePaper.published = false;
                            RecordStorage.saveMember(singlePaper, true, true);
                            updated = true;
                        }
                    }

                    // The parsed list is cleared once its papers have been saved.
                    papers.removeAllElements();

                    if (this.splashUrl != null) {
                        if (isFirstLaunch) {
                            String[] lines = StringUtil.split(App.strings[31], "##");
                            this.showMessage(new StringBuffer().append(lines[0]).append("\n").append(lines[1]).toString());
                        }
                        // These bytes are what the next SplashScreen reads through
                        // RecordStorage.loadSplash. They are null if the download failed or was
                        // not an image.
                        RecordStorage.saveSplash(fetchBytes(this.splashUrl));
                    }

                    // A local paper stored without a logo gets its image refetched. fetchBytes
                    // yields null on failure, so the logo can stay null.
                    if (this.localPaper != null && this.localPaper.logo == null) {
                        paperMember = RecordStorage.loadMember(this.localPaper.key);
                        if (paperMember != null) {
                            paperMember.logo = fetchBytes(this.localPaper.logoUrl);
                            RecordStorage.saveMember(paperMember, false, true);
                        }
                    }

                    App.refreshCategory(App.npKey);
                    // The category refresh can take time, so cancellation by a newer mode 2 check
                    // is checked again before any screen changes.
                    if (this.cancelled) return;

                    if (updated && this.familyMode) {
                        if (isFirstLaunch) {
                            // aborted is read before switching to screen 5. The completion message
                            // appears only when the family loop was not interrupted.
                            boolean aborted = App.aborted;
                            App.showScreen(5);
                            if (!aborted) {
                                App.showDialog(null, App.strings[94], 2, null, null, null, null, false, false);
                            }
                        } else {
                            App.showDialog(null, App.strings[35], 1,
                                this.confirmButton, this.laterButton, this, null, true, false);
                        }
                    } else if (updated && this.singleMode) {
                        if (isFirstLaunch) {
                            App.showScreen(10);
                        } else {
                            App.showDialog(null, App.strings[36], 1,
                                this.confirmButton, this.laterButton, this, null, true, false);
                        }
                    } else if (isFirstLaunch && mode == 2) {
                        App.showScreen(5);
                        App.showDialog(null, App.strings[37], 2, null, null, null, null, false, false);
                    } else if (isFirstLaunch && mode == 1) {
                        if (this.upgradeUrl == null) {
                            App.showDialog(null, App.strings[38], 2, null, null, null, AppRunner.home, false, false);
                        } else {
                            AppRunner.getInstance().show(AppRunner.home);
                        }
                    }
                } else {
                    // A status other than the two handled ones ends the check silently. Only a
                    // missing status counts as a failure.
                    if (this.status == null) throw new Exception();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // aborted still set means no server answer was recorded, so the user gets retry or
                // exit. Otherwise, first-launch modes 1 and 2 fall back to home or screen 5, and
                // other modes show nothing.
                if (App.aborted) {
                    App.clearDialog();
                    App.showDialog(null,
                        new StringBuffer().append("\n").append(App.strings[39]).append("\n").toString(),
                        1, this.retryButton, App.exitCommand, this, null, false, false);
                } else if (isFirstLaunch) {
                    switch (mode) {
                        case 1:
                            AppRunner.getInstance().show(AppRunner.home);
                            break;
                        case 2:
                            App.showScreen(5);
                            App.showDialog(null, App.strings[40], 2, null, null, null, null, false, false);
                            break;
                    }
                }
            } finally {
                // Every way out of the check clears running. The returns above still skip the
                // polls and the report.
                running = false;
            }
            // Registration popups are polled only for unregistered users with an open paper and
            // ads enabled. The polls call App.exitCommand.wait, which is legal only because this
            // block still owns that monitor.
            if (!App.isRegistered && null != App.currentPaper && !App.adsDisabled) {
                this.pollRegistrationPopup();
            }
            this.pollSharePopup();
            sendUsageReports();
        }
    }

    private static void loadAdBanner() {
        // Without a current paper no ad is requested, and any earlier banner is kept.
        if (App.npKey == null) return;

        // The old banner is cleared first, so paint never shows an ad for a previous paper while
        // this one loads.
        App.adImage = null;
        String paperKey = App.npKey;
        try {
            String adContext = new StringBuffer()
                .append("context=cat=").append(App.npKey)
                .append(";npKey=").append(App.npKey)
                .append(";clientId=").append(App.clientId)
                .append(";appver=").append(App.appVer)
                .append(";client=j2me;").toString();
            String adQuery = new StringBuffer()
                .append("app-id=").append(AdLoader.appId)
                .append("&context=").append(adContext)
                .append("&sessionid=").append(AdLoader.sessionStart)
                .append("&resolution=").append(width).append("x").append(height)
                .append("&zone=wait").toString();
            HttpRequest req = new HttpRequest(2, AdLoader.baseUrl, "POST", adQuery, 1, null, false);
            req.useCache = false;
            // useCache is false on this request.
            byte[] response = NetworkLoader.getInstance().fetchWithRedirects(req);

            LayoutSlot bannerItem = null;
            MainPage adResponse = AdConfigParser.parseMainPage(response);
            if (adResponse != null) {
                // Every item is scanned, and the last LayoutSlot in the response becomes the
                // banner.
                for (int i = 0; i < adResponse.items.size(); i++) {
                    if (adResponse.items.elementAt(i) instanceof LayoutSlot) {
                        bannerItem = (LayoutSlot) adResponse.items.elementAt(i);
                    }
                }
                // only show the banner if the paper has not changed meanwhile
                if (bannerItem != null && bannerItem.data != null && paperKey.equals(App.npKey)) {
                    App.adImage = FamilyListScreen.createImage(bannerItem.data);
                    // After the banner is set, its beacon URL is fetched once. The response is
                    // ignored.
                    req = new HttpRequest(2, bannerItem.beaconUrl, "GET", null, 5, null, false);
                    req.useCache = false;
                    req.cacheable = true;
                    NetworkLoader.getInstance().fetchWithRedirects(req);
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Asks again every 10 s until a popup arrives. An exception ends polling. The check lock is
     * held except during the pauses, so a newer check can run meanwhile.
     */
    private void pollRegistrationPopup() {
        // With no registration suffix from the server there is nothing to poll.
        if (App.registrationUrlSuffix == null) return;
        String url = new StringBuffer().append(App.serverUrl)
            .append(App.registrationUrlSuffix).append("&npKey=").append(App.npKey).toString();
        try {
            FormPopup popupAd;
            do {
                byte[] response = NetworkLoader.getInstance().fetchWithRedirects(
                    new HttpRequest(2, url, "GET", null, 1, null, false));
                popupAd = AdConfigParser.parseFlaggedPopup(response);
                // retry after a pause until the server delivers a popup
                if (popupAd == null) {
                    // wait throws IllegalMonitorStateException unless the caller owns
                    // App.exitCommand's monitor. The catch would then end polling quietly.
                    App.exitCommand.wait(10000L);
                }
            } while (popupAd == null);
            if (popupAd != null) App.registrationPopup = popupAd;
        } catch (Exception ex) {}
    }

    /**
     * Same pattern as pollRegistrationPopup, at 1 s intervals. The overlay is marked ready only once it
     * has been stored.
     */
    private void pollSharePopup() {
        if (App.sharePopupUrlSuffix == null) return;
        String url = new StringBuffer().append(App.serverUrl).append(App.sharePopupUrlSuffix).toString();
        try {
            FormPopup formAd;
            do {
                byte[] response = NetworkLoader.getInstance().fetchWithRedirects(
                    new HttpRequest(2, url, "GET", null, 1, null, false));
                formAd = AdConfigParser.parseFormPopup(response);
                // retry after a pause until the server delivers a popup
                if (formAd == null) {
                    App.exitCommand.wait(1000L);
                }
            } while (formAd == null);
            if (formAd != null) {
                App.sharePopup = formAd;
                App.sharePopup.ready = true;
            }
        } catch (Exception ex) {}
    }

    private static void sendUsageReports() {
        // usageReportUrl must be set, and an empty report sends nothing.
        if (App.usageReportUrl == null) return;
        try {
            RecordStorage.recordStep(11);
            String reportData = App.buildUsageReport(true);
            if (reportData.length() <= 0) return;
            HttpRequest req = new HttpRequest(2, App.usageReportUrl, "POST", reportData, 1, null, false);
            NetworkLoader.getInstance().fetchWithRedirects(req);
            // The classified reports are deleted only when the request completed, so a failed send
            // keeps them for the next check.
            if (req.completed) {
                RecordStorage.deleteStore("CLASSIFIED_USAGE_REPORTS");
            }
        } catch (Exception ex) {}
    }

    /**
     * fetchBytes returns null both on a network exception and when the bytes are not a valid
     * image, so callers never store bad image data.
     */
    private static byte[] fetchBytes(String url) {
        try {
            byte[] data = NetworkLoader.getInstance().fetchWithRedirects(
                new HttpRequest(2, url, "GET", null, 1, null, false));
            if (!App.isValidImage(data)) return null;
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    public final void onKeyPressed(int keyCode) {}
    public final void onKeyReleased(int keyCode) {}
    public final void onKeyRepeated(int keyCode) {}

    public final void paint() {
        if (Theme.bannerStyle.filled) {
            drawBackground(0, 0, width, height,
                Theme.bannerStyle.backgroundColor, Theme.bannerStyle.gradientColor,
                Theme.bannerStyle.borderColor, Theme.bannerStyle.borderWidth,
                Theme.bannerStyle.arc, Theme.bannerStyle.filled);
        } else {
            drawBackground(0, 0, width, height);
        }
        if (pendingMessage != null) {
            // Anchor 33 is BOTTOM|HCENTER, so the text ends just above the middle: height 320,
            // margin 4 and avatar size 40 give a baseline at 160 − 4 − 20 = 136.
            drawText(pendingMessage, width / 2,
                height / 2 - Theme.normalItemStyle.margin - Theme.avatarFrame.size / 2,
                Theme.normalItemStyle.font, Theme.normalItemStyle.face,
                Theme.normalItemStyle.color, Theme.normalItemStyle.secondaryColor,
                Theme.normalItemStyle.margin, 33);
        }
        // The wait-zone banner, once loadAdBanner has it, sits at the bottom centre.
        if (App.adImage != null) graphics.drawImage(App.adImage, width / 2, height, 33);
    }

    public final void onShow() {
        if (isFirstLaunch) {
            // The loading indicator is shown only when this screen was put up on first launch.
            // onHide always hides it.
            App.loadingIndicator.show(Theme.bannerStyle.borderColor);
        }
    }

    public final void onHide() {
        App.loadingIndicator.hide();
    }

    public static void startAdBanner(UpgradeCheckScreen screen) {
        // startAdBanner runs on the constructor's banner thread. The refresh afterwards draws the
        // new banner, or clears a stale one.
        loadAdBanner();
        screen.refresh();
    }
}
