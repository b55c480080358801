/*
 * Shows the startup splash. The constructor uses a splash image stored in record storage, or the
 * bundled "splash1" image when none decodes, and takes the other artwork out of AppRunner.images.
 * run repaints once a second until App.ready is set and three ticks have passed, then switches to
 * screen 0. paint tiles the two strips along the top and bottom edges and draws the other images
 * at Theme positions, with the splash drawn last so it lies on top.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseCanvas implements Runnable {
    public Image etrImage;
    public Image huntImage;
    public Image splashImage;
    public Image topStripImage;
    public Image bottomStripImage;
    private int tileCount;
    private int tileWidth;

    public SplashScreen() {
        super("");
        byte[] splashBytes;
        if (null != (splashBytes = RecordStorage.loadSplash()) && splashBytes.length > 0) {
            try {
                this.splashImage = Image.createImage(splashBytes, 0, splashBytes.length);
            } catch (Exception ignored) {}
        }
        if (this.splashImage == null) {
            // With no usable stored splash the id is cleared, so the next upgrade check reports no
            // splash id.
            App.splashId = "";
            this.splashImage = (Image) AppRunner.images.remove("splash1");
        } else {
            // "splash1" is removed in both branches, so the shared image map never keeps it after
            // this screen exists.
            AppRunner.images.remove("splash1");
        }
        this.etrImage = (Image) AppRunner.images.remove("etr");
        this.huntImage = (Image) AppRunner.images.remove("hunt");
        this.topStripImage = (Image) AppRunner.images.remove("spltop");
        this.bottomStripImage = (Image) AppRunner.images.remove("splbt");
        // The tile count is a ceiling division so the last partial tile reaches the right edge:
        // width 240 and tile width 50 give 4 + 1 = 5 tiles.
        this.tileWidth = this.topStripImage.getWidth();
        this.tileCount = width / this.tileWidth +
            (width % this.tileWidth != 0 ? 1 : 0);
    }

    public final void run() {
        int i = 0;
        // i grows only after a sleep completes, so the splash stays for at least three seconds
        // even when App.ready is already true.
        while (!App.ready || i < 3) {
            try {
                Thread.sleep(1000L);
                i++;
                this.refresh();
            } catch (Exception ex) {}
        }
        App.showScreen(0);
        this.etrImage  = null;
        this.huntImage = null;
    }

    public final void onKeyPressed(int keyCode) {}
    public final void onKeyReleased(int keyCode) {}
    public final void onKeyRepeated(int keyCode) {}

    public final void paint() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, width, height);
        for (int i = 0; i < this.tileCount; i++) {
            graphics.drawImage(this.topStripImage, i * this.tileWidth, 0, 20);
            // Anchor 20 is TOP|LEFT and 36 is BOTTOM|LEFT, so the bottom strip hangs upward from y
            // = height.
            graphics.drawImage(this.bottomStripImage, i * this.tileWidth, height, 36);
        }
        if (null != this.huntImage)
            graphics.drawImage(this.huntImage,
                Theme.progressFrame.x, Theme.progressFrame.y, Theme.progressFrame.anchor);
        if (this.etrImage != null)
            graphics.drawImage(this.etrImage,
                Theme.overlayFrame.x, Theme.overlayFrame.y, Theme.overlayFrame.anchor);
        if (null != this.splashImage)
            graphics.drawImage(this.splashImage,
                Theme.spinnerFrame.x, Theme.spinnerFrame.y, Theme.spinnerFrame.anchor);
    }
}
