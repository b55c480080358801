package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.*;

import java.io.File;
import java.io.FilePermission;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * A picture picked from the photo folder (MicroEmulator's JSR-75 file system in a temp
 * home) is previewed, put into the stand-in's photo form and sent as multipart; the size limit,
 * an empty folder, refused access, the camera's failure and saveImage's results; a picture taken
 * with the camera stand-in, and the preview's place on a phone without video capture.
 */
public class PhotoTest {

    @Test
    public void aPickedPictureIsPreviewedAndSentAsMultipart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        File photos = new File(home, ".microemulator/filesystem/c:/image");
        // The album subfolder checks that the listing holds files only.
        new File(photos, "album").mkdirs();
        byte[] beach = Files.readAllBytes(new File("stubs/photos/beach.png").toPath());
        Files.write(new File(photos, "beach.png").toPath(), beach);
        // 80000 bytes, over the limit named in the size message.
        Files.write(new File(photos, "big.png").toPath(), new byte[80000]);
        System.setProperty("user.home", home.getPath());
        // The JSR-75 photo folder property points at the image folder inside the emulator's file
        // system.
        System.setProperty("fileconn.dir.photos", "file:///c:/image/");
        System.setProperty("supports.video.capture", "true");
        StandIn standIn = new StandIn();
        try {
            // MicroEmulator's JSR-75 file system, rooted in the temp home.
            List<String> args = new ArrayList<>(Arrays.asList(
                    standIn.midletArgs("memory", standIn.url("/app?"))));
            // Inserted before the last argument that midletArgs gives.
            args.addAll(args.size() - 1,
                    Arrays.asList("--impl", "org.microemu.cldc.file.FileSystem"));
            Headless.main(args.toArray(new String[0]));
            // Startup first shows an alert and then the family list, each dismissed by one key.
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof Alert2, 20000));
            key(-5);
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof FamilyListScreen,
                    10000));
            key(-5);
            open("Sports");
            open("Reader photos");
            open("Send us a photo");
            FormPage form = form();

            // Files only; Back brings nothing; a second picker shows the first listing.
            FormScreen list = gallery(form);
            // Sorted, since the listing order is not fixed; late.png is written only later.
            assertEquals(Arrays.asList("beach.png", "big.png"), sorted(PhotoPicker.imagePaths));
            key(-7);
            assertTrue(AppRunner.currentScreen == form);
            // Leaving the list without a pick sets no picture.
            assertNull(form.imageEncoded);
            Files.write(new File(photos, "late.png").toPath(), beach);
            list = gallery(form);
            // A second picker still shows the first listing of two, without late.png.
            assertEquals(2, list.items.size());

            choose(list, "big.png");
            assertTrue(StandIn.waitFor(() -> "Size of the image is large. Select a image below 50kb"
                    .equals(message()), 10000));
            key(-5);
            // After the size message the list stays current, so another file can be picked.
            assertTrue(AppRunner.currentScreen == list);
            choose(list, "beach.png");
            assertEquals(48, preview().image.getWidth());
            // Leaving the preview goes back to the list, not to the form.
            key(-7);
            assertTrue(AppRunner.currentScreen == list);
            choose(list, "beach.png");
            preview();
            key(-6);
            String encoded = Base64.getEncoder().encodeToString(beach);
            // imageEncoded is the Base64 of the file's bytes, while the form's image item is 120
            // wide.
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen == form
                    && encoded.equals(form.imageEncoded), 10000));
            assertEquals(120, ((ImageItem) nth(form, ImageItem.class, 0)).image.getWidth());
            key(-6);
            assertTrue(standIn.logShows("Content-Type: multipart/form-data", 10000));
            assertTrue(standIn.logShows("form=photo&photo=" + encoded + "\n", 10000));

            // After the submission the folder is read again: refused for a picture, for the
            // folder, then empty. The camera's failure (no camera here) and its retry, a form
            // command, also make the next picker read the folder again.
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof FormPage
                    && AppRunner.currentScreen != form, 10000));
            FormPage again = form();
            list = gallery(again);
            // Reading beach.png now throws SecurityException.
            refuse(new File(photos, "beach.png"));
            try {
                choose(list, "beach.png");
                assertTrue(StandIn.waitFor(() -> ALLOW.equals(message()), 10000));
                key(-5);
                assertTrue(AppRunner.currentScreen == list);
                key(-7);
                // The failed capture makes the next picker read the folder again, where refusing
                // the folder itself gives the same message.
                captureFails(again);
                refuse(photos);
                select(again, nth(again, LabelItem.class, 1));
                assertTrue(StandIn.waitFor(() -> ALLOW.equals(message()), 10000));
            } finally {
                // The manager is removed here, so that later steps can read the folder again.
                System.setSecurityManager(null);
            }
            key(-5);
            assertTrue(AppRunner.currentScreen == again);
            for (String f : new String[] {"beach.png", "big.png", "late.png"}) {
                new File(photos, f).delete();
            }
            captureFails(again);
            select(again, nth(again, LabelItem.class, 1));
            // With the folder emptied, the picker shows the not-found message.
            assertTrue(StandIn.waitFor(() -> NONE.equals(message()), 10000));
            key(-5);
            // A picker that found nothing can look again.
            PhotoPicker picker = new PhotoPicker();
            picker.callback = again;
            // Run twice: after finding nothing, initialize looks at the folder again.
            for (int i = 0; i < 2; i++) {
                picker.initialize();
                assertTrue(StandIn.waitFor(() -> NONE.equals(message()), 10000));
                key(-5);
            }

            // saveImage makes a new file and leaves an existing one.
            new PhotoPicker().saveImage(beach, "saved.png");
            assertTrue(StandIn.waitFor(() -> ("saved.png image saved to : file:///c:/image/saved.png"
                    + " succesfully.").equals(message()), 10000));
            assertArrayEquals(beach, Files.readAllBytes(new File(photos, "saved.png").toPath()));
            // The existing file keeps its bytes; only a message is shown.
            new PhotoPicker().saveImage(new byte[] {1}, "saved.png");
            assertTrue(StandIn.waitFor(() -> "Image already saved.".equals(message()), 10000));
            assertArrayEquals(beach, Files.readAllBytes(new File(photos, "saved.png").toPath()));

            // With a camera (the stand-in's, taking the market picture) the capture is previewed
            // as taken and sent.
            System.setProperty("camera.picture", "stubs/photos/market.png");
            AppRunner.getInstance().show(again);
            select(again, nth(again, LabelItem.class, 0));
            String taken = Base64.getEncoder().encodeToString(
                    Files.readAllBytes(new File("stubs/photos/market.png").toPath()));
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen == again
                    && taken.equals(again.imageEncoded) && count(again, ImageItem.class) == 1, 10000));
            assertEquals(90, ((ImageItem) nth(again, ImageItem.class, 0)).image.getWidth());
            key(-6);
            assertTrue(standIn.logShows("form=photo&photo=" + taken + "\n", 10000));
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof FormPage
                    && AppRunner.currentScreen != again, 10000));

            // A phone that does not report video capture: the picked picture's preview goes in
            // just above the gallery label.
            System.clearProperty("supports.video.capture");
            AppRunner.getInstance().show(AppRunner.home);
            open("Send us a photo");
            FormPage plain = form();
            assertEquals(1, count(plain, LabelItem.class));
            select(plain, nth(plain, LabelItem.class, 0));
            assertTrue(StandIn.waitFor(() -> "Image list".equals(AppRunner.currentScreen.title), 10000));
            choose((FormScreen) AppRunner.currentScreen, "saved.png");
            preview();
            key(-6);
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen == plain && plain.imageEncoded != null, 10000));
            // The preview is placed directly above the gallery label.
            assertEquals(plain.items.indexOf(nth(plain, LabelItem.class, 0)) - 1,
                    plain.items.indexOf(nth(plain, ImageItem.class, 0)));
            // Sent a second time, the form has no picture left to send.
            key(-6);
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof FormPage
                    && AppRunner.currentScreen != plain, 10000));
            AppRunner.getInstance().show(plain);
            key(-6);
            assertTrue(standIn.logShows("form=photo&#v\n", 10000));
        } finally {
            standIn.stop();
        }
    }

    private static final String ALLOW = "please allow application to access the gallery";
    private static final String NONE = "files not found. Please add the image to photo gallery";

    /** Stands for the phone's refusal: reading that file or folder throws SecurityException. */
    private static void refuse(File f) {
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
                // Matches the path and everything under it by prefix; every other permission
                // passes, which is also what lets the test set the manager back to null.
                if (p instanceof FilePermission && p.getName().startsWith(f.getPath())) {
                    throw new SecurityException(p.getName());
                }
            }
        });
    }

    private static void captureFails(FormPage form) {
        // The first label starts the camera; without camera.picture set, it ends in the capture
        // message, and one key goes back to the form.
        select(form, nth(form, LabelItem.class, 0));
        assertTrue(StandIn.waitFor(() -> "Unable to capture image.!!!".equals(message()), 10000));
        key(-6);
        assertTrue(AppRunner.currentScreen == form);
    }

    private static FormPage form() {
        assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof FormPage
                && "Photo".equals(AppRunner.currentScreen.title), 10000));
        return (FormPage) AppRunner.currentScreen;
    }

    /** Chooses the gallery label and waits for the list of pictures. */
    private static FormScreen gallery(FormPage form) {
        select(form, nth(form, LabelItem.class, 1));
        assertTrue(StandIn.waitFor(() -> "Image list".equals(AppRunner.currentScreen.title), 10000));
        return (FormScreen) AppRunner.currentScreen;
    }

    private static void choose(FormScreen list, String file) {
        // The list's rows follow imagePaths' order, so the file's index there is its row.
        select(list, list.itemAt(PhotoPicker.imagePaths.indexOf(file)));
    }

    /** Waits for the picker's preview form and returns its picture. */
    private static ImageItem preview() {
        // The preview counts as ready once it holds two items; the picture is the second one.
        assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen == PhotoPicker.getPreviewForm()
                && ((FormScreen) AppRunner.currentScreen).items.size() == 2, 10000));
        return (ImageItem) PhotoPicker.getPreviewForm().itemAt(1);
    }

    private static int count(FormScreen form, Class<?> type) {
        int n = 0;
        for (int i = 0; i < form.items.size(); i++) if (type.isInstance(form.itemAt(i))) n++;
        return n;
    }

    private static List<Object> sorted(java.util.Vector<?> v) {
        Object[] a = v.toArray();
        // Sorts by natural order, so the elements must be Comparable.
        Arrays.sort(a);
        return Arrays.asList(a);
    }
}
