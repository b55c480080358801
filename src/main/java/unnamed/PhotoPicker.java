/*
 * Lets the user pick an image from the device's photo directory through the FileConnection API,
 * and saves byte arrays into that directory. initialize starts a background scan that fills the
 * image list and the shared imagePaths. Choosing a row in onCommand starts previewImageAt, which
 * reads the file into imageData and shows it scaled, with Done and Cancel commands. Done, Back and
 * failed scans report to callback through onGalleryImage, passing either imageData or null. The
 * scan, preview and save threads all share the fileConnection field: each one opens it, uses it
 * and closes it in a finally block.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Commands from the image list, the preview form and the save alert all come back to onCommand,
 * because owner is set as their listener. The constructor and saveImage both set owner to this
 * instance.
 */
public final class PhotoPicker
        implements ActionListener {

    /**
     * Each thread sets this anew before using it, and each finally block closes whatever it holds.
     * If an open fails, the field can still hold an older connection that was already closed.
     */
    private FileConnection fileConnection;
    private PhotoPicker owner;
    /**
     * Must be set before initialize or any command arrives. Every outcome calls onGalleryImage on
     * it, with null image data for Back and for empty or failed scans.
     */
    public FormPage callback;
    /**
     * Stops initialize from starting a second scan while one is active. It is cleared on Back,
     * Done and when the scan finds nothing or fails.
     */
    private boolean busy = false;
    /**
     * Static, so only the first scan by any instance reads the directory, and later loads rebuild
     * the list from imagePaths. Files added after that first scan are not listed.
     */
    public static boolean galleryLoaded = false;
    /**
     * Static and replaced by each initialize, so the preview thread fills the form built by the
     * most recent initialize of any instance.
     */
    private static BaseForm previewForm;
    /**
     * Rows are added in imagePaths order, and onCommand passes the selected row index to
     * previewImageAt as an imagePaths index.
     */
    private FormScreen imageList = new FormScreen("Image list", 3, null);
    private MenuItem imageItem;
    private Image previewImage;
    /**
     * Looked up once, under "camera" in AppRunner.images, when the class loads. Each row uses it
     * as its icon, and its width and height are passed to each MenuItem with it.
     */
    private static final Image cameraIcon = (Image) AppRunner.images.get("camera");
    private String itemName;

    /**
     * Shared by all instances. saveImage resolves it again and adds a file name to it for its path,
     * and previewImageAt prefixes it to a bare file name, so it must end with a separator.
     */
    private static String photosDir = null;
    private String selectedPath;

    private Enumeration fileNames = null;
    /**
     * Static, and only ever added to in this class. It holds bare file names relative to
     * photosDir, in the order the directory listing returned them.
     */
    public static Vector imagePaths = new Vector();
    /**
     * Holds the bytes of the last previewed file, in an array exactly as long as the file. Done
     * and Ok hand it to callback.
     */
    private byte[] imageData;

    private BaseForm waitForm = new BaseForm(" ");
    /**
     * Ok is attached only to the save-result alert, Back to the image list, and Done and Cancel to
     * the preview form.
     */
    private Command2 okCommand = new Command2("Ok", null, null, 4, 1);
    private Command2 backCommand = new Command2("cancel", null, null, 3, 2);
    private Command2 doneCommand = new Command2("Done", null, null, 4, 1);
    private Command2 cancelCommand = new Command2("Cancel", null, null, 3, 2);
    /**
     * One alert is reused for every failure message, and setMessage replaces its text before each
     * show.
     */
    public Alert2 messageAlert = new Alert2(null, "  ", 2);

    public PhotoPicker() {
        owner = this;
    }

    /**
     * Calls made while a scan is active do nothing. Otherwise the preview form is rebuilt and
     * photosDir is set to a fixed path before the list loads from it; this replaces any value
     * resolvePhotosDir stored earlier.
     */
    public final void initialize() {
        if (!busy) {
            busy = true;
            Panel panel = new Panel(0, 160, 240,
                    137, 0, 0, 0xff000000, 0, 0xfffafafa, true);
            previewForm = new BaseForm(" title", panel);
            photosDir = "file:///c:/image/";
            loadImageList();
        }
    }

    /**
     * Has a side effect: it calls resolvePhotosDir, which replaces photosDir whenever the API
     * exists. Returns true only when both the version property and the resulting directory are
     * non-null.
     */
    public final boolean isFileApiAvailable() {
        boolean available = false;
        String version = System.getProperty("microedition.io.file.FileConnection.version");
        resolvePhotosDir();
        if (null != version && null != photosDir) {
            available = true;
        }
        return available;
    }

    /**
     * Writes image as fileName in the photos directory on a new thread, then reports the outcome
     * in an auto-closing alert. An existing file is left unchanged, and a null image only produces
     * an error message.
     */
    public final void saveImage(final byte image[], final String fileName) {
        owner = this;
        (new Thread() {

            public final void run() {
                String message;
                try {
                    if (image != null) {

                        String status;
                        if ((status = System
                                .getProperty("microedition.io.file.FileConnection.version")) != null) {
                            // The file's path is kept apart, so photosDir stays the directory for
                            // a list that is open.
                            resolvePhotosDir();
                            String path;
                            // The separator is added only when missing: photosDir "x/" and
                            // fileName "a.jpg" give "x/a.jpg", and photosDir "x" gives the same
                            // path.
                            if (getPhotosDir().endsWith("/"))
                                path = getPhotosDir() + fileName;
                            else
                                path = getPhotosDir() + "/" + fileName;
                            setFileConnection(PhotoPicker.this, (FileConnection) Connector
                                    .open(path, Connector.READ_WRITE));
                            // Only a file that does not exist yet is created and written; if the
                            // file exists, status reports it as already saved and nothing is
                            // written.
                            if (!getFileConnection(PhotoPicker.this).exists()) {
                                getFileConnection(PhotoPicker.this).create();
                                OutputStream outputstream = getFileConnection(PhotoPicker.this)
                                        .openOutputStream();

                                Runtime.getRuntime().gc();
                                outputstream.write(image);
                                outputstream.flush();
                                outputstream.close();

                                status = fileName + " image saved to : "
                                        + path + " succesfully.";
                            } else {
                                status = "Image already saved.";
                            }
                        } else {
                            status = "Your phone does not support save image feature.";
                        }
                        message = status;
                    } else {
                        message = "Unable to save " + fileName + " image";
                    }

                } catch (SecurityException se) {
                    message = "Application access set to \"not allowed\". Kindly change the application settings to enable it.";
                } catch (Exception exception) {
                    message = "Unable to save image";
                } finally {
                    try {
                        // If Connector.open failed, this closes whatever connection the field held
                        // before. A null field throws inside this try, and the exception is
                        // ignored.
                        getFileConnection(PhotoPicker.this).close();
                    } catch (Exception ignored) {
                    }

                }
                Alert2 alert = new Alert2(null, message, 1);
                alert.addCommand(getOkCommand(PhotoPicker.this));
                alert.autoClose = true;
                // The alert's Ok command reaches onCommand's okCommand branch.
                alert.listener = getOwner(PhotoPicker.this);
                AppRunner.getInstance().show(alert);
            }
        }).start();
    }

    /**
     * Without the FileConnection version property, photosDir keeps its value. With it, photosDir
     * becomes the fileconn.dir.photos property, which may be null.
     */
    public final void resolvePhotosDir() {
        if (System.getProperty("microedition.io.file.FileConnection.version") != null)
            photosDir = System.getProperty("fileconn.dir.photos");
    }

    /**
     * The synchronized modifier covers only starting the thread; the scan itself runs on that
     * thread after this method returns.
     */
    private synchronized void loadImageList() {
        try {
            (new Thread() {

                public final void run() {
                    try {
                        // The flag is set before listing starts, so a scan that fails part-way is
                        // never retried. Later loads show only the names recorded before the
                        // failure.
                        if (!galleryLoaded) {
                            galleryLoaded = true;
                            // Back and the listener are added on both branches, so the list can
                            // always be left through onCommand.
                            getImageList(PhotoPicker.this).addCommand(getBackCommand(PhotoPicker.this));
                            getImageList(PhotoPicker.this).listener = getOwner(PhotoPicker.this);
                            getWaitForm(PhotoPicker.this)
                                    .addItem(
                                            new TextBlock("Please wait........",
                                                    0xff000000, false));
                            AppRunner.getInstance().show(getWaitForm(PhotoPicker.this));
                            setFileConnection(PhotoPicker.this, (FileConnection) Connector.open(
                                    PhotoPicker.getPhotosDir(),
                                    Connector.READ));
                            if (null != getFileConnection(PhotoPicker.this)) {
                                // Passing false to list leaves hidden files out; "*" matches every
                                // other entry.
                                setFileNames(PhotoPicker.this, getFileConnection(PhotoPicker.this).list("*",
                                        false));
                                while (getFileNames(PhotoPicker.this).hasMoreElements()) {
                                    setItemName(PhotoPicker.this, (String) getFileNames(PhotoPicker.this)
                                            .nextElement());
                                    // directories are skipped, only files are listed
                                    if (!getItemName(PhotoPicker.this).endsWith("/")
                                            && !getItemName(PhotoPicker.this).endsWith("\\")) {
                                        setImageItem(PhotoPicker.this, new MenuItem(
                                                getItemName(PhotoPicker.this), null,
                                                getCameraIcon(),
                                                2,
                                                getCameraIcon().getWidth(),
                                                getCameraIcon().getHeight(),
                                                true, true, false));
                                        getImageList(PhotoPicker.this).addItem(getImageItem(PhotoPicker.this));
                                        // Only the bare name is stored; previewImageAt prefixes
                                        // photosDir to it when opening the file.
                                        imagePaths.addElement(getItemName(PhotoPicker.this));
                                    }
                                }
                            }
                            getFileConnection(PhotoPicker.this).close();
                        } else {
                            getImageList(PhotoPicker.this).addCommand(getBackCommand(PhotoPicker.this));
                            getImageList(PhotoPicker.this).listener = getOwner(PhotoPicker.this);
                            for (int i = 0; i < imagePaths.size(); i++) {
                                setImageItem(PhotoPicker.this, new MenuItem(
                                        (String) imagePaths.elementAt(i), null,
                                        getCameraIcon(),
                                        2,
                                        getCameraIcon().getWidth(),
                                        getCameraIcon().getHeight(), true, true,
                                        false));
                                getImageList(PhotoPicker.this).addItem(getImageItem(PhotoPicker.this));
                            }

                        }
                        // With no names recorded, busy is cleared so initialize can start again,
                        // the callback gets null, and an alert explains why.
                        if (imagePaths.size() > 0) {
                            getWaitForm(PhotoPicker.this).refresh();
                            getWaitForm(PhotoPicker.this).addItem(
                                    new TextBlock("Select an image :",
                                            0xff000000, false));
                            AppRunner.getInstance().show(getWaitForm(PhotoPicker.this));
                            AppRunner.getInstance().show(getImageList(PhotoPicker.this));
                        } else {
                            setBusy(PhotoPicker.this, false);
                            getCallback(PhotoPicker.this).onGalleryImage(null, false, null);
                            messageAlert
                                    .setMessage("files not found. Please add the image to photo gallery");
                            AppRunner.getInstance().show(messageAlert);
                        }

                    } catch (SecurityException se) {
                        // Each failure path here clears busy and reports null to callback, so the
                        // caller is not left waiting and a later initialize can scan again.
                        setBusy(PhotoPicker.this, false);
                        getCallback(PhotoPicker.this).onGalleryImage(null, false, null);
                        messageAlert
                                .setMessage("please allow application to access the gallery");
                        AppRunner.getInstance().show(messageAlert);
                    } catch (Exception exception) {
                        setBusy(PhotoPicker.this, false);
                        getCallback(PhotoPicker.this).onGalleryImage(null, false, null);
                        messageAlert
                                .setMessage("files not found. Please add the image to photo gallery");
                        AppRunner.getInstance().show(messageAlert);
                    } finally {
                        try {
                            // Also when listing fails; a connection closed above stays closed.
                            getFileConnection(PhotoPicker.this).close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }).start();
        } catch (Exception exception) {
            messageAlert.setMessage("Please wait........");
            AppRunner.getInstance().show(messageAlert);
        }
    }

    /**
     * Dispatches on the identity of the command, and each branch belongs to one screen: Ok to the
     * save alert, select and Back to the list, Done and Cancel to the preview.
     */
    public final synchronized void onCommand(Command2 cmd) {
        if (cmd == okCommand) {
            // imageData is whatever the last preview read, or null if no preview has read a file
            // yet.
            callback.onGalleryImage(imageData, false, null);
            AppRunner.getInstance().show(AppRunner.home);
        } else if (cmd == BaseCanvas.selectCommand) {
            // Returns -1 when no row is selected. Selecting the third row gives 2, which
            // previewImageAt reads as imagePaths element 2.
            int i = imageList.getSelectedIndex();
            if (i != -1)
                previewImageAt(i);
            else {
                messageAlert.setMessage("please select the option");
                AppRunner.getInstance().show(messageAlert);
            }

        } else if (cmd == this.backCommand) {
            // Back ends the pick: busy is cleared so initialize can scan again, and null is
            // reported.
            busy = false;
            imageList.refresh();
            callback.onGalleryImage(null, false, null);
        } else if (cmd == this.cancelCommand) {
            // Cancel returns to the list without reporting anything. busy stays true, so
            // initialize does nothing until Done or Back.
            getPreviewForm().reset();
            getPreviewForm().refresh();
            AppRunner.getInstance().show(waitForm);
            AppRunner.getInstance().show(imageList);
        } else if ((cmd == this.doneCommand) || (cmd == BaseCanvas.selectCommand)) {
            // Done clears busy and passes the bytes of the previewed file to callback.
            busy = false;
            callback.onGalleryImage(imageData, false, null);
        }
    }

    /**
     * Loads the file behind row i on a new thread and shows it scaled on the preview form.
     */
    private void previewImageAt(int i) {
        // The name is stored on the instance before the thread starts, and the thread reads it
        // from there.
        selectedPath = (String) imagePaths.elementAt(i);
        try {
            (new Thread() {

                public final void run() {
                    int size;
                    DataInputStream inputstream = null;
                    try {
                        // No separator is added here: photosDir "x/" and name "a.jpg" open
                        // "x/a.jpg".
                        setFileConnection(PhotoPicker.this, (FileConnection) Connector.open(
                                getPhotosDir() + getSelectedPath(PhotoPicker.this),
                                Connector.READ));
                        // There are three outcomes. A missing file gets an alert; a file under
                        // 80000 bytes is read and previewed; a larger file returns the user to the
                        // list with an alert. For example, a 79999-byte file is previewed and an
                        // 80000-byte file is not.
                        if (!getFileConnection(PhotoPicker.this).exists()) {
                            AppRunner.getInstance().show(new Alert2(
                                    null,
                                    "File not found. Please place the image in the gallery",
                                    2));
                        } else if ((size = ((int) getFileConnection(PhotoPicker.this).fileSize())) < 80000) {
                            // Only files under 80000 bytes reach here. size is the file size and also
                            // the length of imageData.
                            getPreviewForm()
                                    .addItem(
                                            new TextBlock(
                                                    "Please wait.....",
                                                    0xff000000, false));
                            BaseCanvas.fillBackground(0xdfffffff, 0, 0,
                                    BaseCanvas.width,
                                    160);
                            AppRunner.getInstance().show(getPreviewForm());
                            inputstream = getFileConnection(PhotoPicker.this)
                                    .openDataInputStream();
                            setImageData(PhotoPicker.this, new byte[size]);
                            // readFully blocks until all size bytes are read, or throws if the
                            // stream ends first; that exception falls into the generic catch
                            // below.
                            inputstream.readFully(getImageData(PhotoPicker.this), 0, size);
                            inputstream.close();
                            getFileConnection(PhotoPicker.this).close();
                            // createImage throws on bytes it cannot decode, which also leads to
                            // the "Select a different image" message.
                            setPreviewImage(PhotoPicker.this, Image.createImage(getImageData(PhotoPicker.this),
                                    0, size));
                            // Scales the image to a fifth of the canvas in each direction; a 240
                            // by 320 canvas gives 48 by 64.
                            setPreviewImage(PhotoPicker.this, ImageScaler.scale(
                                    getPreviewImage(PhotoPicker.this), BaseCanvas.width / 5,
                                    BaseCanvas.height / 5));
                            getPreviewForm().refresh();
                            // Done and Cancel on this form are routed to onCommand.
                            getPreviewForm().addCommand(getDoneCommand(PhotoPicker.this));
                            getPreviewForm().addCommand(getCancelCommand(PhotoPicker.this));
                            getPreviewForm().listener = getOwner(PhotoPicker.this);
                            getPreviewForm()
                                    .addItem(
                                            new ImageItem(getPreviewImage(PhotoPicker.this),
                                                    false, getSelectedPath(PhotoPicker.this),
                                                    ImageItem.LAYOUT_CENTER,
                                                    true, null));
                            AppRunner.getInstance().show(getPreviewForm());
                        } else {
                            // Showing waitForm and then imageList returns the user to the list,
                            // the same way Cancel does.
                            AppRunner.getInstance().show(getWaitForm(PhotoPicker.this));
                            AppRunner.getInstance().show(getImageList(PhotoPicker.this));
                            AppRunner.getInstance().show(new Alert2(
                                    null,
                                    "Size of the image is large. Select a image below 50kb",
                                    2));
                        }
                    } catch (SecurityException se) {
                        // Unlike the scan, this path clears busy but does not call callback; the
                        // alert's next screen is the image list.
                        setBusy(PhotoPicker.this, false);
                        messageAlert
                                .setMessage("please allow application to access the gallery");
                        messageAlert.next = getImageList(PhotoPicker.this);
                        AppRunner.getInstance().show(messageAlert);
                    } catch (Exception exception) {
                        messageAlert.setMessage("Select a different image");
                        AppRunner.getInstance().show(messageAlert);
                    } finally {
                        // On every way out, also for a missing or oversized file and a failed
                        // read; what is closed above stays closed.
                        try {
                            inputstream.close();
                        } catch (Exception ignored) {
                        }
                        try {
                            getFileConnection(PhotoPicker.this).close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            // A failure to start the thread is only printed.
            e.printStackTrace();
        }
    }

    /**
     * These static accessors take the instance explicitly, and the anonymous threads use them to
     * reach the fields of PhotoPicker.this. Each setter returns the value it stored.
     */
    public static String getPhotosDir() {
        return photosDir;
    }

    public static String setPhotosDir(String s) {
        photosDir = s;
        return s;
    }

    public static FileConnection setFileConnection(PhotoPicker picker, FileConnection fileconnection) {
        picker.fileConnection = fileconnection;
        return fileconnection;
    }

    public static FileConnection getFileConnection(PhotoPicker picker) {
        return picker.fileConnection;

    }

    public static Command2 getOkCommand(PhotoPicker picker) {
        return picker.okCommand;
    }

    public static PhotoPicker getOwner(PhotoPicker picker) {
        return picker.owner;
    }

    public static Command2 getBackCommand(PhotoPicker picker) {
        return picker.backCommand;
    }

    public static FormScreen getImageList(PhotoPicker picker) {
        return picker.imageList;
    }

    public static BaseForm getWaitForm(PhotoPicker picker) {
        return picker.waitForm;
    }

    public static Enumeration setFileNames(PhotoPicker picker, Enumeration enumeration) {
        picker.fileNames = enumeration;
        return enumeration;
    }

    public static Enumeration getFileNames(PhotoPicker picker) {
        return picker.fileNames;
    }

    public static String setItemName(PhotoPicker picker, String s) {
        picker.itemName = s;
        return s;
    }

    public static String getItemName(PhotoPicker picker) {
        return picker.itemName;
    }

    public static MenuItem setImageItem(PhotoPicker picker, MenuItem menuitem) {
        picker.imageItem = menuitem;
        return menuitem;
    }

    public static Image getCameraIcon() {
        return cameraIcon;
    }

    public static MenuItem getImageItem(PhotoPicker picker) {
        return picker.imageItem;
    }

    /**
     * The scan and preview threads use this to clear busy on failure, so initialize can run again.
     */
    public static boolean setBusy(PhotoPicker picker, boolean flag) {
        picker.busy = flag;
        return flag;
    }

    public static FormPage getCallback(PhotoPicker picker) {
        return picker.callback;
    }

    public static String getSelectedPath(PhotoPicker picker) {
        return picker.selectedPath;
    }

    /**
     * Static, so it returns the form built by the latest initialize of any instance.
     */
    public static BaseForm getPreviewForm() {
        return previewForm;
    }

    /**
     * Each preview replaces imageData with a new array sized to the file it reads.
     */
    public static byte[] setImageData(PhotoPicker picker, byte[] imagedata) {
        picker.imageData = imagedata;
        return imagedata;
    }

    public static byte[] getImageData(PhotoPicker picker) {
        return picker.imageData;
    }

    public static Image setPreviewImage(PhotoPicker picker, Image image) {
        picker.previewImage = image;
        return image;
    }

    public static Image getPreviewImage(PhotoPicker picker) {
        return picker.previewImage;
    }

    public static Command2 getDoneCommand(PhotoPicker picker) {
        return picker.doneCommand;
    }

    public static Command2 getCancelCommand(PhotoPicker picker) {
        return picker.cancelCommand;
    }
}
