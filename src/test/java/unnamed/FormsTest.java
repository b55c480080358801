/*
 * Drives the whole forms flow in one test against the StandIn server, with one running midlet
 * throughout. The test opens the paper and reaches each form from its row, fills fields through
 * their own editors and presses keys. It then waits on StandIn's request log, the SMS log file or
 * AppRunner.currentScreen to see each result. The helpers form and reopened poll the current
 * screen because screens change on other threads. Every step starts from the screen the step
 * before it left, and the SMS log is shared, so the order of the steps matters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The stand-in's forms (stubs/content page-p2c2.xml and page-forms.xml) built on the
 * reading screen, filled and sent by HTTP POST, by SMS (the SMS stand-in's file), by a single tap
 * or a text's own label; the checks, the answers, the subscription shown once, the polled
 * popups shown once the reader sees them, the commands under the menu, a one-command form left
 * by its other softkey and the registration kept.
 */
public class FormsTest {

    private StandIn standIn;

    @Test
    public void serverFormsAreBuiltFilledAndSent() throws Exception {
        File sms = File.createTempFile("sms", ".log");
        System.setProperty("sms.log", sms.getPath());
        standIn = new StandIn();
        try {
            standIn.startMidlet();
            openPaper("1");
            // The page popup shows as the page is parsed, in front of the reading screen.
            AppRunner.home.scrollTo(2);
            key(-5);
            FormPage form = form("Feedback");
            // Index 1 of the first choice is the one the POST body below reads as rating=poor.
            edit((TextField) nth(form, TextField.class, 0), "Asha");
            ((ChoiceItem) nth(form, ChoiceItem.class, 0)).setSelected(1);
            key(-6);
            assertTrue(standIn.logShows("form=feedback&name=Asha&rating=poor", 10000));
            // A Success answer opens the form again.
            reopened(form);
            key(-7);
            // Leaving the reopened form goes back to the home screen, not to an earlier form.
            assertTrue(AppRunner.currentScreen == AppRunner.home);

            // Nothing chosen.
            open("Reader poll");
            key(-6);
            // Sending the poll with nothing chosen stops at a message instead of sending a
            // request.
            assertEquals(App.strings[80], message());
            key(-5);
            key(-7);

            // The subscription's popup shows once the page is in; its SMS takes the form's separators.
            open("More forms");
            FormPage alerts = form("Alerts");
            ((TextField) nth(alerts, TextField.class, 1)).choices.setSelected(0);
            key(-6);
            assertTrue(StandIn.waitFor(() -> "You are subscribed.".equals(message()), 10000));
            // The whole log is compared, so this has to be the first SMS of the run: ';' joins the
            // fields and '+' joins the values of one choice.
            assertEquals("address: sms://5550123\ntext: SUB freq=w;topics=city+sport\n", read(sms));
            key(-6);
            assertTrue(AppRunner.currentScreen == AppRunner.home);
            // Hands page-forms.xml to the home screen again as the answer to a page request; the
            // subscription popup must not show a second time, so home stays current.
            MainPage again = AdConfigParser.parseMainPage(Files.readAllBytes(new File(
                    "stubs/content/page-forms.xml").toPath()));
            // Type 2, priority 1, no listener, with the URL suffix.
            HttpRequest answer = new HttpRequest(2, "act=page&id=forms", "GET", null, 1, null, true);
            AppRunner.home.onResponse(again, answer);
            assertTrue(AppRunner.currentScreen == AppRunner.home);
            // Asked for from its row it shows again; the exclusive choice clears the others.
            open("Subscribe to alerts");
            ((TextField) nth(form("Alerts"), TextField.class, 1)).choices.setSelected(2);
            key(-6);
            // endsWith, since the log now holds both messages; only the exclusive option's value
            // is left in topics.
            assertTrue(StandIn.waitFor(() -> read(sms).endsWith("text: SUB freq=w;topics=eternoexclv\n"), 10000));
            key(-6);
            // With sms.log now pointing at the temp directory instead of a file, the next
            // subscription is expected to end in the message checked below.
            System.setProperty("sms.log", sms.getParent());
            open("Subscribe to alerts");
            key(-6);
            assertTrue(StandIn.waitFor(() -> App.strings[82].equals(message()), 10000));
            key(-5);

            // The remote image fetched and the form rebuilt; an empty text the form requires.
            open("Letter to the editor");
            FormPage letter = form("Letter");
            // Waits until the image item no longer holds the loadimg placeholder, that is, until
            // the remote image came in and the form was rebuilt.
            assertTrue(StandIn.waitFor(() -> ((ImageItem) nth(letter, ImageItem.class, 0)).image
                    != AppRunner.images.get("loadimg"), 10000));
            key(-6);
            // An empty required text stops the send with this message.
            assertEquals("Please fill up the empty fields !!!", message());
            key(-5);
            edit((TextField) nth(letter, TextField.class, 0), "More buses");
            // The image coming (again) keeps what was typed.
            HttpRequest logo = new HttpRequest(0, ((Item) fieldOf(letter).items.elementAt(0)).url,
                    "GET", null, 1, letter, false);
            logo.completed = true;
            logo.response = Files.readAllBytes(new File("stubs/content/img/logo4.png").toPath());
            letter.onResponse(logo);
            key(-6);
            // town=Delhi comes from the form itself, not from anything typed.
            assertTrue(standIn.logShows("form=letter&letter=More buses&town=Delhi", 10000));
            reopened(letter);
            key(-7);

            // A text's own label; one tap on a choice when there is one "pos" command.
            open("Search the archive");
            FormPage search = form("Archive");
            edit((TextField) nth(search, TextField.class, 0), "tram");
            // Selecting the text's own label sends at once, and the logged body holds only the
            // typed text.
            select(search, nth(search, LabelItem.class, 0));
            assertTrue(standIn.logShows("body 4:\ntram\n", 10000));
            reopened(search);
            // A field after the text with its own label sends its own value.
            FormPage archive = form("Archive");
            edit((TextField) nth(archive, TextField.class, 0), "tram");
            key(-6);
            // in=all is the value of the field after the text, sent alongside it.
            assertTrue(standIn.logShows("form=search&in=all", 10000));
            reopened(archive);
            open("Quick poll");
            FormPage poll = form("Quick poll");
            // With a single "pos" command, one tap on the third text block sends at once with that
            // block's value.
            select(poll, nth(poll, TextBlock.class, 2));
            assertTrue(standIn.logShows("form=quickpoll&ontime=no", 10000));
            reopened(poll);

            // A failed request and an answer other than Success.
            FormField vote = (FormField) fieldOf(poll).fields.elementAt(0);
            vote.url = standIn.url("/app?act=missing");
            select(poll, nth(poll, TextBlock.class, 1));
            assertTrue(StandIn.waitFor(() -> App.strings[83].equals(message()), 10000));
            vote.url = standIn.url("/img/splash.png");
            select(poll, nth(poll, TextBlock.class, 1));
            assertTrue(StandIn.waitFor(() -> App.strings[83].equals(message())
                    && standIn.log().contains("answer 200 img/splash.png"), 10000));

            // A form without items shows as a page; kind 4 in its own dialog with the first
            // command's label; kind 5 a message.
            AppRunner.getInstance().show(AppRunner.home);
            // A popup with a title and no items at all.
            FormPopup empty = new FormPopup();
            empty.title = "Empty";
            Navigator.open(empty);
            // Even empty, it opens as a form page, and its key goes back home.
            form("Empty");
            key(-6);
            assertTrue(AppRunner.currentScreen == AppRunner.home);
            open("Contest rules");
            // The kind 4 dialog's first command carries the label from the popup's first command.
            assertEquals("Agree", ((Command2) AppRunner.currentScreen.commands.elementAt(0)).label);
            key(-6);
            open("Desk hours");
            assertEquals("The news desk is open 9 to 6.", message());
            key(-5);
            assertTrue(AppRunner.currentScreen == AppRunner.home);

            // The polled popups wait for the reading screen; the share popup also for ready.
            open("Call the desk");
            form("Call");
            // While the Call form is current, a polled registration popup (here the poll's
            // definition) is set and home gets a page answer; nothing may show until home is
            // current.
            App.registrationPopup = fieldOf(poll);
            AppRunner.home.onResponse(null, answer);
            App.sharePopup = fieldOf(search);
            AppRunner.getInstance().show(AppRunner.home);
            // Returning home brings up the waiting registration popup.
            form("Quick poll");
            AppRunner.getInstance().show(AppRunner.home);
            // The share popup stays back while its ready flag is false.
            assertTrue(AppRunner.currentScreen == AppRunner.home);
            App.sharePopup.ready = true;
            AppRunner.getInstance().show(AppRunner.home);
            form("Archive");
            key(-7);

            // More than two commands: the left softkey's, and the others under the menu.
            open("Call the desk");
            form("Call");
            // The Call form has more than two commands, so this key opens the menu that holds the
            // rest.
            key(-7);
            FormScreen menu = (FormScreen) AppRunner.currentScreen;
            assertEquals(2, menu.items.size());
            // get reads the MenuItem's text field.
            assertEquals("Text the desk", get(MenuItem.class, "text", menu.itemAt(0)));
            // Choosing the second entry leaves for home.
            select(menu, menu.itemAt(1));
            assertTrue(AppRunner.currentScreen == AppRunner.home);

            // A polled registration: sent, it comes back after the Success and is left by its
            // right softkey; the share popup polled meanwhile shows only then, and from then on
            // the requests say the reader is registered, also once the credentials are read back.
            App.registrationPopup = AdConfigParser.parseFlaggedPopup(Files.readAllBytes(new File("stubs/content/regPopup.xml").toPath()));
            App.sharePopup = AdConfigParser.parseFormPopup(Files.readAllBytes(new File("stubs/content/sharePopup.xml").toPath()));
            App.sharePopup.ready = true;
            // refresh lets home show the polled popups now.
            AppRunner.home.refresh();
            FormPage register = form("Register");
            edit((TextField) nth(register, TextField.class, 0), "Asha");
            // Posted through callSerially so that the key runs on the display's event thread while
            // the test thread waits on the log.
            Display.getDisplay(App.midlet).callSerially(() -> key(-6));
            assertTrue(standIn.logShows("form=register&name=Asha", 10000));
            reopened(register);
            key(-7);
            // Only after the registration is left does the share popup that was polled meanwhile
            // show.
            form("Tell a friend");
            key(-7);
            assertTrue(AppRunner.currentScreen == AppRunner.home);
            open("Register");
            assertTrue(standIn.logShows("act=page&id=register&", 10000));
            // Every request from now on carries isReg=Y.
            assertTrue(standIn.log().contains("&isReg=Y&"));
            NetworkLoader.urlSuffix = null;
            // The suffix is cleared and then rebuilt by RecordStorage's step 9; it must still
            // carry the registered flag.
            RecordStorage.recordStep(9);
            assertTrue(NetworkLoader.urlSuffix.contains("&isReg=Y&"));
        } finally {
            standIn.stop();
        }
    }

    /** Waits for the form of that title. */
    private static FormPage form(String title) {
        // The assertion message is the title that never showed.
        assertTrue(title, StandIn.waitFor(() -> AppRunner.currentScreen instanceof FormPage
                && title.equals(AppRunner.currentScreen.title), 10000));
        return (FormPage) AppRunner.currentScreen;
    }

    /** Waits for the form shown again after a Success answer. */
    private static void reopened(FormPage old) {
        // A different FormPage with the same title: the Success answer builds a fresh page rather
        // than showing the old one again.
        assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof FormPage
                && AppRunner.currentScreen != old && old.title.equals(AppRunner.currentScreen.title), 10000));
    }

    /** Types the text in the field's editor and confirms it. */
    private static void edit(TextField field, String text) {
        // The TextBox holds the text, with a maximum size of 100 and constraints 0.
        field.commandAction(new Command("OK", Command.OK, 1), new TextBox("", text, 100, 0));
    }

    private static FormPopup fieldOf(FormPage page) {
        // FormPage's definition field, the FormPopup the page was built from.
        return (FormPopup) get(FormPage.class, "definition", page);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
