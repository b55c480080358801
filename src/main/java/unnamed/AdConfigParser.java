/*
 * Turns XML server responses, given as byte arrays, into app settings, paper and category lists,
 * popups, status replies and main pages. Entry points start with parseHeaders, except
 * parseFamilyPapers when it is handed a reader. parseHeaders reads the shared status header and
 * returns the reader positioned after it. The caller then walks child elements with loops that run
 * until the current element's end tag, most of them dispatching on currentName and skipping tags
 * they do not know. Nested structures go to helpers that consume their own element, and
 * parseFormPopupBody serves popups for the config screens, page entries, slots, subscriptions and
 * registration.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * Static parsers for server responses read through ResponseReader. Results go both into returned
 * objects and straight into static settings (App, AdLoader, ServerUrls, RefreshSettings).
 * Those static writes stay in place even when a later step fails. Most methods catch every
 * exception and return whatever was built up to that point.
 */
public final class AdConfigParser {

    /**
     * Reads the status header shared by every response and returns the reader just past it, for
     * the caller to continue from. The method is synchronized on the class, like parseConfig and
     * the paper parsers, so calls from any of them run one at a time.
     */
    private static synchronized ResponseReader parseHeaders(InputStream is, Object state) {
        // A new reader is built on each call and handed back to the caller even if parsing fails
        // partway, so the caller continues from wherever it stopped.
        ResponseReader reader = new ResponseReader();
        try {
            // The bytes are handed to the reader with UTF-8 as the encoding name.
            reader.open(is, "UTF-8");
            // Both next calls run before any attribute is read, so the status attribute is taken
            // from the element the second call reaches.
            reader.next();
            reader.next();
            int attrCount = reader.attrCount;
            String status = null;
            String errorMessage = null;

            // Only an attribute named exactly status is kept, and if several appear the last one
            // wins. When none appears, status stays null and that null is still written to the
            // screen or page below.
            for (int i = 0; i < attrCount; i++) {
                String name = reader.attrName(i);
                if (name.equals("status")) {
                    status = reader.attrValue(i);
                }
            }

            // Children of the header element are walked until its end tag. A reason child supplies
            // the message, and every other child is skipped whole so the loop stays on sibling
            // elements. If several reason children appear, the last text wins.
            while (reader.next() != XmlPullParser.END_TAG) {
                String name = reader.currentName;
                if (name.equals("reason")) {
                    errorMessage = reader.readText();
                } else {
                    reader.skip();
                }
            }

            // This step moves past the header's end and leaves the reader on whatever follows it.
            // parseStatusResponse and parseMainPage read attributes right at that position, so
            // removing this call would shift where they read.
            reader.next();

            // Only UpgradeCheckScreen receives both status and message. MainPage receives status only, and
            // any other state, including null, receives nothing.
            if (state instanceof UpgradeCheckScreen) {
                // Results are written only after the whole header has been read, so an exception
                // anywhere above leaves the screen's or page's fields untouched.
                UpgradeCheckScreen screen = (UpgradeCheckScreen) state;
                screen.status = status;
                screen.errorMessage = errorMessage;
            } else if (state instanceof MainPage) {
                ((MainPage) state).status = status;
            }
        } catch (Exception e) {
            // Silently handle parse errors
        }
        // Callers never receive null from here, only a reader left at the point where reading
        // stopped.
        return reader;
    }

    // Parse the app configuration response
    public static synchronized Vector parseConfig(byte[] data, UpgradeCheckScreen screen) {
        // A null body yields null, while a parse failure yields an empty Vector, so callers can
        // tell a missing response from a bad one.
        if (data == null) {
            return null;
        }
        // Capacity and growth step are both 1. The family branch replaces this Vector outright,
        // while each np child appends to whichever Vector is current. With np then family the np
        // paper is lost; with family then np it is added after the family's papers.
        Vector result = new Vector(1, 1);

        try {
            // Passing screen lets the header write status and errorMessage onto it. Any
            // appUpgradeUrl, splashUpgradeUrl, family or np child writes to screen, so with a null
            // screen the first of these throws, and the catch below empties the result.
            ResponseReader reader = parseHeaders(new ByteArrayInputStream(data), screen);
            // This caller alone advances once more after parseHeaders before its child loop
            // starts.
            reader.next();

            // Each child is dispatched by tag name and unknown tags are skipped whole. A later
            // child with the same tag overwrites the static value set by an earlier one.
            while (reader.next() != XmlPullParser.END_TAG) {
                String name = reader.currentName;
                if (name.equals("clientId")) {
                    App.clientId = reader.readText();
                } else if (name.equals("baseUrl")) {
                    // One chained assignment gives the current and the default server URL the same
                    // text.
                    App.serverUrl = App.defaultServerUrl = reader.readText();
                } else if (name.equals("appUpgradeUrl")) {
                    // As elsewhere in this class, attributes are read while the reader is still on
                    // the start tag, before readText. optionalUpgrade becomes true only for
                    // exactly Y, so y or N set it false. If the attribute is absent, the field
                    // keeps its earlier value.
                    int attrCount = reader.attrCount;
                    for (int i = 0; i < attrCount; i++) {
                        String aName = reader.attrName(i);
                        if (aName.equals("optional")) {
                            screen.optionalUpgrade = reader.attrValue(i).equals("Y");
                        }
                    }
                    screen.upgradeUrl = reader.readText();
                } else if (name.equals("nfNpListUrl")) {
                    UpgradeCheckScreen.nonFamilyListUrl = reader.readText();
                } else if (name.equals("splashUpgradeUrl")) {
                    // The splash id comes from the first attribute by position, whatever its name,
                    // so it depends on the order of attributes in the response.
                    App.splashId = reader.attrValue(0);
                    screen.splashUrl = reader.readText();
                } else if (name.equals("friendSMS")) {
                    UpgradeCheckScreen.friendSms = reader.readText();
                } else if (name.equals("family")) {
                    // These attributes are read before parsePaperList for a reason: parsePaperList
                    // compares App.fKey with hunt, so the key set here decides whether this
                    // family's ct and clCt entries are skipped.
                    int attrCount = reader.attrCount;
                    for (int i = 0; i < attrCount; i++) {
                        String aName = reader.attrName(i);
                        if (aName.equals("key")) {
                            App.fKey = reader.attrValue(i);
                        } else if (aName.equals("nameEng")) {
                            App.familyName = reader.attrValue(i);
                        } else if (aName.equals("npListVer")) {
                            App.npListVer = reader.attrValue(i);
                        } else if (aName.equals("groupByLang")) {
                            App.groupByLanguage = reader.attrValue(i).equals("Y");
                        } else if (aName.equals("downloadLogo")) {
                            App.downloadLogos = reader.attrValue(i).equals("Y");
                        }
                    }
                    // parsePaperList consumes every child of this family element up to its end tag
                    // and returns a fresh Vector. That Vector replaces anything collected into
                    // result so far.
                    result = parsePaperList(reader);
                    screen.familyMode = true;
                } else if (name.equals("np")) {
                    // This branch reads the same attribute set as parsePaperList, but paper.index
                    // is not assigned on this path.
                    NewsItem paper = new NewsItem();
                    int attrCount = reader.attrCount;
                    for (int i = 0; i < attrCount; i++) {
                        String aName = reader.attrName(i);
                        if (aName.equals("key")) {
                            paper.key = reader.attrValue(i);
                        } else if (aName.equals("nameEng")) {
                            paper.englishName = reader.attrValue(i);
                        } else if (aName.equals("nameUni")) {
                            paper.unicodeName = reader.attrValue(i);
                        } else if (aName.equals("language")) {
                            paper.language = reader.attrValue(i);
                        } else if (aName.equals("inFamily")) {
                            paper.inFamily = reader.attrValue(i).equals("Y");
                        } else if (aName.equals("ctListVer")) {
                            paper.categoryListVersion = reader.attrValue(i);
                        } else if (aName.equals("dispLang")) {
                            paper.displayLanguage = reader.attrValue(i);
                        } else if (aName.equals("isPhoneFont")) {
                            paper.phoneFont = reader.attrValue(i).equals("Y");
                        } else if (aName.equals("isNaviPhoneFont")) {
                            paper.naviPhoneFont = reader.attrValue(i).equals("Y");
                        } else if (aName.equals("groupDisp")) {
                            paper.group = reader.attrValue(i);
                        }
                    }
                    // Passing false makes ct and clCt entries parse even when App.fKey is hunt.
                    parsePaperContents(reader, paper, false);
                    result.addElement(paper);
                    screen.singleMode = true;
                } else if (name.equals("sharePopupLink")) {
                    App.sharePopupUrlSuffix = reader.readText();
                } else if (name.equals("shareMsg")) {
                    int attrCount = reader.attrCount;
                    for (int i = 0; i < attrCount; i++) {
                        String aName = reader.attrName(i);
                        if (aName.equals("replaceText")) {
                            App.shareReplaceText = reader.attrValue(i);
                        }
                    }
                    App.shareMsg = reader.readText();
                } else if (name.equals("clReportLink")) {
                    App.usageReportUrl = reader.readText();
                } else if (name.equals("adengine")) {
                    // enabledStr starts empty, so a missing enabled attribute disables the engine.
                    // Only the exact value 1 enables it, so values such as true or Y disable it
                    // too.
                    int attrCount = reader.attrCount;
                    String enabledStr = "";
                    for (int i = 0; i < attrCount; i++) {
                        String aName = reader.attrName(i);
                        if (aName.equals("app-id")) {
                            AdLoader.appId = reader.attrValue(i);
                        } else if (aName.equals("enabled")) {
                            enabledStr = reader.attrValue(i);
                        } else if (aName.equals("p1index")) {
                            // A non-numeric index throws NumberFormatException. The outer catch
                            // then empties the returned list, while static values set before it,
                            // such as appId, remain.
                            AdLoader.p1Index = Integer.parseInt(reader.attrValue(i));
                        } else if (aName.equals("p2index")) {
                            AdLoader.p2Index = Integer.parseInt(reader.attrValue(i));
                        }
                    }
                    // The base URL is stored before setEnabled runs, and setEnabled is reached
                    // only after readText has succeeded.
                    AdLoader.baseUrl = reader.readText();
                    AdLoader.setEnabled(enabledStr.equals("1"));
                } else if (name.equals("registration")) {
                    int attrCount = reader.attrCount;
                    for (int i = 0; i < attrCount; i++) {
                        String aName = reader.attrName(i);
                        if (aName.equals("status")) {
                            // Only exact Y marks the app as registered; any other status value
                            // sets isRegistered to false.
                            App.isRegistered = reader.attrValue(i).equals("Y");
                        } else if (aName.equals("optional")) {
                            boolean optional = reader.attrValue(i).equals("Y");
                        }
                    }
                    App.registrationUrlSuffix = reader.readText();
                } else {
                    reader.skip();
                }
            }
        } catch (Exception e) {
            // Papers gathered so far are dropped, so a failure returns an empty but non-null
            // Vector.
            result.removeAllElements();
        }

        return result;
    }

    // Parse paper list
    public static synchronized Vector parseFamilyPapers(ResponseReader reader, byte[] data) {
        // If the list is empty or parsing fails early, this empty Vector comes back, never null.
        Vector result = new Vector(1, 1);

        try {
            // With a non-null reader the data array is ignored and reading continues from the
            // reader's current position. With a null reader, the header of data is parsed first.
            if (reader == null) {
                reader = parseHeaders(new ByteArrayInputStream(data), null);
            }

            // Every child is treated as a family: its key and nameEng go to App, then
            // parsePaperList consumes its papers. App.fKey is set before parsePaperList runs, and
            // that order matters because parsePaperList compares it with hunt.
            while (reader.next() != XmlPullParser.END_TAG) {
                int attrCount = reader.attrCount;
                for (int i = 0; i < attrCount; i++) {
                    String aName = reader.attrName(i);
                    if (aName.equals("key")) {
                        App.fKey = reader.attrValue(i);
                    } else if (aName.equals("nameEng")) {
                        App.familyName = reader.attrValue(i);
                    }
                }
                // Each child replaces the result, so only the last family's papers are
                // returned.
                result = parsePaperList(reader);
            }
        } catch (Exception e) {
            // Silently handle parse errors
        }

        return result;
    }

    // Parse paper list entries
    private static synchronized Vector parsePaperList(ResponseReader reader) {
        // Papers are collected in document order with index counting from 0, so three children get
        // indexes 0, 1 and 2.
        Vector papers = new Vector(1, 1);

        try {
            int idx = 0;
            // Every child of the current element is taken as a paper, whatever its tag name, and
            // the loop ends at the parent's end tag. An exception stops the loop, and the papers
            // added so far are returned.
            while (reader.next() != XmlPullParser.END_TAG) {
                NewsItem paper = new NewsItem();
                int attrCount = reader.attrCount;

                for (int i = 0; i < attrCount; i++) {
                    String aName = reader.attrName(i);
                    if (aName.equals("key")) {
                        paper.key = reader.attrValue(i);
                    } else if (aName.equals("nameEng")) {
                        paper.englishName = reader.attrValue(i);
                    } else if (aName.equals("nameUni")) {
                        paper.unicodeName = reader.attrValue(i);
                    } else if (aName.equals("language")) {
                        paper.language = reader.attrValue(i);
                    } else if (aName.equals("inFamily")) {
                        paper.inFamily = reader.attrValue(i).equals("Y");
                    } else if (aName.equals("ctListVer")) {
                        paper.categoryListVersion = reader.attrValue(i);
                    } else if (aName.equals("dispLang")) {
                        paper.displayLanguage = reader.attrValue(i);
                    } else if (aName.equals("isPhoneFont")) {
                        paper.phoneFont = reader.attrValue(i).equals("Y");
                    } else if (aName.equals("isNaviPhoneFont")) {
                        paper.naviPhoneFont = reader.attrValue(i).equals("Y");
                    } else if (aName.equals("groupDisp")) {
                        paper.group = reader.attrValue(i);
                    }
                }

                // Content entries are skipped in "hunt" search mode
                // Compared constant-first, so a null App.fKey counts as not "hunt".
                parsePaperContents(reader, paper, "hunt".equals(App.fKey));

                // index is assigned after parsePaperContents returns. That method catches its own
                // exceptions, so a paper whose contents failed partway is still numbered and
                // added.
                paper.index = idx++;
                papers.addElement(paper);
            }
        } catch (Exception e) {
            // Silently handle parse errors
        }

        return papers;
    }

    // Parse contents within a paper
    private static void parsePaperContents(ResponseReader reader, NewsItem paper, boolean skipContent) {
        try {
            // idx numbers only the categories actually added, starting from 0 for each paper. A ct
            // or clCt skipped because of skipContent does not advance it.
            int idx = 0;
            while (reader.next() != XmlPullParser.END_TAG) {
                String name = reader.currentName;
                // A titleImg child's text is read and thrown away; reading it is how the element
                // gets consumed.
                if (name.equals("titleImg")) {
                    reader.readText();
                } else if (name.equals("imgLink")) {
                    // If several imgLink children appear, the last one's text becomes the logo
                    // URL.
                    paper.logoUrl = reader.readText();
                } else if (name.equals("ct") || name.equals("clCt")) {
                    if (!skipContent) {
                        Category category = new Category();
                        int attrCount = reader.attrCount;
                        for (int i = 0; i < attrCount; i++) {
                            String aName = reader.attrName(i);
                            if (aName.equals("key")) {
                                category.id = reader.attrValue(i);
                            } else if (aName.equals("nameEng")) {
                                category.name = reader.attrValue(i);
                            } else if (aName.equals("nameUni")) {
                                category.unicodeName = reader.attrValue(i);
                            } else if (aName.equals("link")) {
                                // When BuildFlags.skipAdParam is false, the ad-count suffix is
                                // appended, so a link of list?c=5 becomes list?c=5&numAds=1. When
                                // it is true, the attribute value is kept unchanged.
                                category.link = new StringBuffer()
                                    .append(reader.attrValue(i))
                                    .append(BuildFlags.skipAdParam ? "" : "&numAds=1")
                                    .toString();
                            } else if (aName.equals("optional")) {
                                // Only exact Y checks the category; any other value sets checked
                                // to false.
                                category.checked = reader.attrValue(i).equals("Y");
                            }
                        }

                        // Skip nested content data
                        while (reader.next() != XmlPullParser.END_TAG) {
                            // Children of a category are consumed without storing anything.
                            // titleImg and imgLink text is read and thrown away and other children
                            // are skipped, so the outer loop resumes at the next sibling.
                            String innerName = reader.currentName;
                            if (innerName.equals("titleImg")) {
                                reader.readText();
                            } else if (innerName.equals("imgLink")) {
                                reader.readText();
                            } else {
                                reader.skip();
                            }
                        }

                        category.index = idx++;
                        paper.categories.addElement(category);
                    } else {
                        // With skipContent the whole ct or clCt element is skipped, attributes and
                        // children included.
                        reader.skip();
                    }
                } else {
                    reader.skip();
                }
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so the caller keeps the paper with whatever
            // categories were added before the failure.
            e.printStackTrace();
        }
    }

    // Parse form popup from response
    public static FormPopup parseFormPopup(byte[] data) {
        // popup stays null unless a formPopup with at least one form item is found. When several
        // formPopup elements appear, the last one decides, and a later one without items resets
        // popup to null.
        FormPopup popup = null;

        try {
            ResponseReader reader = parseHeaders(new ByteArrayInputStream(data), null);

            // Two levels are walked. Each child of the body may carry a text attribute for
            // App.popupText, with the last such child winning. That child's own children hold
            // formPopup and shareServerUrl.
            while (reader.next() != XmlPullParser.END_TAG) {
                int attrCount = reader.attrCount;
                for (int i = 0; i < attrCount; i++) {
                    String aName = reader.attrName(i);
                    if (aName.equals("text")) {
                        App.popupText = reader.attrValue(i);
                    }
                }

                while (reader.next() != XmlPullParser.END_TAG) {
                    String name = reader.currentName;
                    if (name.equals("formPopup")) {
                        popup = parseFormPopupBody(reader);
                    } else if (name.equals("shareServerUrl")) {
                        // The share server URL is stored globally even when no popup is found.
                        ServerUrls.shareServerUrl = reader.readText();
                    } else {
                        reader.skip();
                    }
                }
            }
        } catch (Exception e) {
            // Silently handle parse errors
        }

        return popup;
    }

    // Parse flagged popup
    public static FormPopup parseFlaggedPopup(byte[] data) {
        // Unlike parseFormPopup, this method looks for formPopup directly among the body's
        // children, with no level in between.
        FormPopup popup = null;

        try {
            ResponseReader reader = parseHeaders(new ByteArrayInputStream(data), null);

            while (reader.next() != XmlPullParser.END_TAG) {
                String name = reader.currentName;
                if (name.equals("formPopup")) {
                    popup = parseFormPopupBody(reader);
                    // A flagged popup always gets requireFields and persistent set, the same pair
                    // that parseMainPage sets on the registration popup.
                    popup.requireFields = true;
                    popup.persistent = true;
                } else {
                    reader.skip();
                }
            }
        } catch (Exception e) {
            // Silently handle parse errors
        }

        return popup;
    }

    // Parse status response from server
    public static StatusResponse parseStatusResponse(byte[] data) {
        StatusResponse statusResp = null;

        try {
            // The object is created before the header is read, so a later parse failure still
            // returns a StatusResponse holding only the fields set so far.
            statusResp = new StatusResponse();
            ResponseReader reader = parseHeaders(new ByteArrayInputStream(data), null);

            // Status fields come from the attributes of the element parseHeaders leaves the reader
            // on. No child elements are read, and unknown attribute names are ignored.
            int attrCount = reader.attrCount;
            for (int i = 0; i < attrCount; i++) {
                String aName = reader.attrName(i);
                if (aName.equals("status")) {
                    statusResp.status = reader.attrValue(i);
                } else if (aName.equals("msg")) {
                    statusResp.msg = reader.attrValue(i);
                } else if (aName.equals("action")) {
                    statusResp.action = reader.attrValue(i);
                } else if (aName.equals("url")) {
                    statusResp.url = reader.attrValue(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusResp;
    }

    // Parse the main page XML response
    public static MainPage parseMainPage(byte[] data) {
        // page becomes null on any exception, so callers get either a page whose whole body was
        // walked or null.
        MainPage page = new MainPage();
        // itemNumber gives plain item entries indexes starting at 1. Navigation entries and
        // entries with a popup do not use up a number.
        int itemNumber = 1;
        // A slot with position 2 is held here and appended only after the loop, so it ends up last
        // even if more entries follow it. A later position-2 slot replaces an earlier one.
        LayoutSlot bottomSlot = null;
        // The clock is read once before parsing, so every entry on the page carries the same
        // timestamp.
        long currentTime = System.currentTimeMillis();

        try {
            // Passing page lets parseHeaders write the response status onto it.
            ResponseReader reader = parseHeaders(new ByteArrayInputStream(data), page);

            // These attributes belong to the element after the header. Both responseType and
            // listLayout set page.listLayout, so when both appear the later one wins.
            int attrCount = reader.attrCount;
            for (int i = 0; i < attrCount; i++) {
                String aName = reader.attrName(i);
                if (aName.equals("responseType")) {
                    page.listLayout = MainPage.parseResponseType(reader.attrValue(i));
                } else if (aName.equals("listLayout")) {
                    page.listLayout = MainPage.parseResponseType(reader.attrValue(i));
                } else if (aName.equals("title")) {
                    String value = reader.attrValue(i);
                } else if (aName.equals("showAds")) {
                    boolean showAds = reader.attrValue(i).equals("Y");
                } else if (aName.equals("refreshTime")) {
                    // refreshTime arrives in seconds and is stored in milliseconds, so 30 becomes
                    // 30000. A non-numeric value throws, and the whole page becomes null.
                    RefreshSettings.interval = Integer.parseInt(reader.attrValue(i)) * 1000;
                } else if (aName.equals("enabled")) {
                    // Only the exact value 1 enables the ad loader; any other value disables it.
                    AdLoader.setEnabled(reader.attrValue(i).equals("1"));
                }
            }

            // Slot elements are matched by this name. It starts as ad and becomes dy once the
            // first item, next, previous or topsearch appears. For the sequence ad, item, ad, dy,
            // only the first ad and the dy become slots, and the second ad is skipped.
            String slotTag = "ad";

            while (reader.next() != XmlPullParser.END_TAG) {
                String name = reader.currentName;
                if (name.equals("img")) {
                    // inline image data is not read
                    reader.skip();
                } else if (name.equals("imgLink")) {
                    // If several imgLink children appear, the last one wins.
                    page.imageLink = reader.readText();
                } else if (name.equals("baseUrl")) {
                    // The baseUrl text is read only to consume the element; its value is not kept.
                    reader.readText();
                } else if (name.equals("item") || name.equals("next") ||
                           name.equals("previous") || name.equals("topsearch")) {
                    // The first entry element of any of these four kinds switches the slot tag for
                    // the rest of the page.
                    slotTag = "dy";

                    // Entries sit in page.items alongside LayoutSlot objects, so code reading
                    // items must check each element's type.
                    PageEntry entry = new PageEntry();
                    entry.timestamp = currentTime;

                    int entryAttrs = reader.attrCount;
                    for (int i = 0; i < entryAttrs; i++) {
                        String aName = reader.attrName(i);
                        if (aName.equals("title")) {
                            entry.title = reader.attrValue(i);
                        } else if (aName.equals("layout")) {
                            // The layout attribute is used only when BuildFlags.skipAdParam is
                            // set; otherwise any layout value becomes 1. A non-numeric layout
                            // throws and makes the page null. Entries without a layout attribute
                            // keep PageEntry's initial value.
                            if (BuildFlags.skipAdParam) {
                                entry.layout = Short.parseShort(reader.attrValue(i));
                            } else {
                                entry.layout = 1;
                            }
                        } else if (aName.equals("uid")) {
                            entry.uid = reader.attrValue(i);
                        } else if (aName.equals("action")) {
                            // action, showImage and pageLayout all write entry.responseType; the last
                            // one present wins.
                            entry.responseType = MainPage.parseResponseType(reader.attrValue(i));
                        } else if (aName.equals("showImage")) {
                            entry.responseType = MainPage.parseResponseType(reader.attrValue(i));
                        } else if (aName.equals("pageLayout")) {
                            entry.responseType = MainPage.parseResponseType(reader.attrValue(i));
                        } else if (aName.equals("refreshTime")) {
                            // A per-entry refreshTime is also converted from seconds to
                            // milliseconds, so 15 becomes 15000.
                            entry.refreshTime = Integer.parseInt(reader.attrValue(i)) * 1000;
                        } else if (aName.equals("showAds")) {
                            entry.showAds = reader.attrValue(i).equals("Y");
                        } else if (aName.equals("link")) {
                            entry.link = reader.attrValue(i);
                        } else if (aName.equals("method")) {
                            entry.method = reader.attrValue(i);
                        } else if (aName.equals("value")) {
                            entry.value = reader.attrValue(i);
                        } else if (aName.equals("share")) {
                            // share is true unless the value is exactly N, so a lower-case n or
                            // any other text sets it to true.
                            entry.share = !reader.attrValue(i).equals("N");
                        } else if (aName.equals("isReg")) {
                            // isReg updates the global registration flag and stores its inverse on
                            // the entry. For example, Y makes App.isRegistered true and
                            // entry.isReg false.
                            App.isRegistered = reader.attrValue(i).equals("Y");
                            entry.isReg = !App.isRegistered;
                        }
                    }

                    // Children of an entry are walked until the entry's end tag. Image and icon
                    // links are chosen by page.listLayout, which the header attributes have
                    // already set. With layout 6 only pgImgLink and pgiconLink are used, otherwise
                    // only imgLink and iconLink, and the variant that does not match falls through
                    // to skip.
                    while (reader.next() != XmlPullParser.END_TAG) {
                        String innerName = reader.currentName;
                        if (innerName.equals("img")) {
                            // inline image data is not read
                            reader.skip();
                        } else if (innerName.equals("imgLink") && page.listLayout != 6) {
                            entry.imgLink = reader.readText();
                        } else if (innerName.equals("pgImgLink") && page.listLayout == 6) {
                            entry.imgLink = reader.readText();
                        } else if (innerName.equals("icon")) {
                            // inline icon data is not read
                            reader.skip();
                        } else if (innerName.equals("iconLink") && page.listLayout != 6) {
                            // Icon width and height come from the link element's attributes. A
                            // non-numeric value throws and makes the page null.
                            int iconAttrs = reader.attrCount;
                            for (int i = 0; i < iconAttrs; i++) {
                                String aName = reader.attrName(i);
                                if (aName.equals("width")) {
                                    entry.width = Integer.parseInt(reader.attrValue(i));
                                } else if (aName.equals("height")) {
                                    entry.height = Integer.parseInt(reader.attrValue(i));
                                }
                            }
                            entry.iconLink = reader.readText();
                        } else if (innerName.equals("pgiconLink") && page.listLayout == 6) {
                            int iconAttrs = reader.attrCount;
                            for (int i = 0; i < iconAttrs; i++) {
                                String aName = reader.attrName(i);
                                if (aName.equals("width")) {
                                    entry.width = Integer.parseInt(reader.attrValue(i));
                                } else if (aName.equals("height")) {
                                    entry.height = Integer.parseInt(reader.attrValue(i));
                                }
                            }
                            entry.iconLink = reader.readText();
                        } else if (innerName.equals("link")) {
                            entry.innerLink = reader.readText();
                        } else if (innerName.equals("data")) {
                            // hasData is set from the first attribute by position, and only for
                            // exact Y. Nothing here sets it back to false.
                            if (reader.attrCount > 0) {
                                if ("Y".equals(reader.attrValue(0))) {
                                    entry.hasData = true;
                                }
                            }
                            // The data text is stored as UTF-8 bytes; if several data children
                            // appear, the last one wins.
                            entry.data = reader.readText().getBytes("UTF-8");
                        } else if (innerName.equals("text")) {
                            // texts holds mixed types: text children add UTF-8 byte arrays, while
                            // table children add Strings. Code reading texts must check each
                            // element's class.
                            entry.texts.addElement(reader.readText().getBytes("UTF-8"));
                        } else if (innerName.equals("table")) {
                            // Table text is stored as a String wrapped in opening and closing
                            // table tags, so a body of x is stored with x between the two tags.
                            entry.texts.addElement(new StringBuffer().append("<table>").append(reader.readText()).append("</table>").toString());
                        } else if (innerName.equals("moreLink")) {
                            int moreAttrs = reader.attrCount;
                            for (int i = 0; i < moreAttrs; i++) {
                                String aName = reader.attrName(i);
                                if (aName.equals("link")) {
                                    entry.moreLink = reader.attrValue(i);
                                } else if (aName.equals("isDummy")) {
                                    entry.isDummy = reader.attrValue(i).equals("Y");
                                } else if (aName.equals("waitText")) {
                                    entry.waitText = reader.attrValue(i);
                                }
                            }
                            // The moreLink attributes are read first, while the reader is still on
                            // the start tag, and then readText supplies moreText.
                            entry.moreText = reader.readText();
                        } else if (innerName.equals("search")) {
                            // Passing the entry with a null page makes the helper write to the
                            // entry's fields.
                            parseSearchForm(reader, entry, null);
                        } else if (innerName.equals("advancedSearch")) {
                            parseAdvancedSearch(reader, entry, null);
                        } else if (innerName.equals("defaultList")) {
                            parseDefaultList(reader, entry, null);
                        } else if (innerName.equals("contact")) {
                            int contactAttrs = reader.attrCount;
                            // A ContactItem is added for every contact element, even one without a
                            // usable formPopup; its popup then stays null.
                            ContactItem contactEntry = new ContactItem();
                            for (int i = 0; i < contactAttrs; i++) {
                                String aName = reader.attrName(i);
                                if (aName.equals("text")) {
                                    contactEntry.text = reader.attrValue(i);
                                }
                            }

                            while (reader.next() != XmlPullParser.END_TAG) {
                                String formName = reader.currentName;
                                if (formName.equals("formPopup")) {
                                    contactEntry.popup = parseFormPopupBody(reader);
                                    // hasPosition is set only when the popup has items, because
                                    // parseFormPopupBody returns null otherwise.
                                    if (contactEntry.popup != null) contactEntry.popup.hasPosition = true;
                                } else {
                                    reader.skip();
                                }
                            }
                            entry.contacts.addElement(contactEntry);
                        } else if (innerName.equals("formPopup")) {
                            // requireFields is set only when the popup has items. A popup that
                            // comes back null leaves the entry numbered as a plain item.
                            entry.popup = parseFormPopupBody(reader);
                            if (entry.popup != null) entry.popup.requireFields = true;
                        } else {
                            reader.skip();
                        }
                    }

                    // Navigation entries, and any entry carrying a popup, get the ad-count suffix
                    // on their link, if they have one, and are marked cacheable; all others take
                    // the next item number. For example, item, next, item numbers the two items 1
                    // and 2.
                    if (name.equals("next") || name.equals("previous") ||
                        name.equals("topsearch") || entry.popup != null) {
                        // For example, with skipAdParam false, a next link of page?p=2 becomes
                        // page?p=2&numAds=1. A null link stays null rather than becoming the
                        // suffix alone.
                        if (entry.link != null) entry.link = new StringBuffer().append(entry.link).append(BuildFlags.skipAdParam ? "" : "&numAds=1").toString();
                        entry.cacheable = true;
                    } else {
                        entry.index = itemNumber++;
                    }

                    page.items.addElement(entry);

                } else if (name.equals("subscription")) {
                    // The subscription is registered under its id, which is null when the element
                    // has no id attribute; page.subscriptionId records the same id.
                    // parseSubscription never returns null, so reading subInfo.id is always
                    // possible.
                    HandlerEntry subInfo = parseSubscription(reader);
                    page.subscriptionId = subInfo.id;
                    HandlerRegistry.register(page.subscriptionId, subInfo);
                } else if (name.equals("formPopup")) {
                    // A page-level formPopup is not stored on the page. If it has items, a
                    // FormPage is built for it at once, during parsing, and that happens even if a
                    // later failure makes this method return null.
                    FormPopup popup = parseFormPopupBody(reader);
                    if (popup != null) new FormPage(popup).build();
                } else if (name.equals("search")) {
                    // A null entry sends these helpers to the page's own fields.
                    parseSearchForm(reader, null, page);
                } else if (name.equals("advancedSearch")) {
                    parseAdvancedSearch(reader, null, page);
                } else if (name.equals("defaultList")) {
                    parseDefaultList(reader, null, page);
                } else if (name.equals(slotTag)) {
                    // parseLayoutSlot catches its own errors, so a partly read slot is still
                    // placed by its position.
                    LayoutSlot slot = parseLayoutSlot(reader);

                    switch (slot.position) {
                        case 0:
                            page.items.insertElementAt(slot, 0);
                            break;
                        case 1:
                            int insertIdx;
                            // For up to three items the slot goes to the middle, at size / 2: zero
                            // or one items give 0, and two or three give 1. Longer lists use index
                            // 2, or 3 when the first element is already a slot, so a top slot does
                            // not push it upward. For example, with five items and a leading slot,
                            // the new slot lands at index 3.
                            if (page.items.size() <= 3) {
                                insertIdx = page.items.size() / 2;
                            } else {
                                insertIdx = (page.items.elementAt(0) instanceof LayoutSlot) ? 3 : 2;
                            }
                            // With an empty list, insertIdx 0 is not below the size 0, so the slot
                            // is appended instead, which still places it at index 0.
                            if (insertIdx >= 0 && insertIdx < page.items.size()) {
                                page.items.insertElementAt(slot, insertIdx);
                            } else {
                                page.items.addElement(slot);
                            }
                            break;
                        case 2:
                            bottomSlot = slot;
                            break;
                        default:
                            // Any other position value appends the slot at the current end of the
                            // list, before any later entries.
                            page.items.addElement(slot);
                            break;
                    }
                } else if (name.equals("registration")) {
                    // Only formPopup children of registration are used. A registration popup
                    // without items sets App.registrationPopup to null and replaces any earlier
                    // value.
                    while (reader.next() != XmlPullParser.END_TAG) {
                        String regName = reader.currentName;
                        if (regName.equals("formPopup")) {
                            App.registrationPopup = parseFormPopupBody(reader);
                            if (App.registrationPopup != null) {
                                App.registrationPopup.requireFields = true;
                                App.registrationPopup.persistent = true;
                            }
                        } else {
                            reader.skip();
                        }
                    }
                } else {
                    reader.skip();
                }
            }

            // The held bottom slot is appended after every entry and every other slot, which makes
            // it the last item.
            if (bottomSlot != null) {
                page.items.addElement(bottomSlot);
            }

        } catch (Exception e) {
            page = null;
        }

        return page;
    }

    // Parse a layout slot (ad banner) from the XML
    private static LayoutSlot parseLayoutSlot(ResponseReader reader) {
        // Attributes set the slot's position, type, size and span first, and child elements may
        // then override type. Fields that are absent keep LayoutSlot's initial values.
        LayoutSlot slot = new LayoutSlot();
        // keyIdx and valueIdx advance together, one step per a element, so actionKeys[n] and
        // actionValues[n] always come from the same element.
        int keyIdx = 0;
        int valueIdx = 0;

        try {
            int attrCount = reader.attrCount;
            for (int i = 0; i < attrCount; i++) {
                String aName = reader.attrName(i);
                if (aName.equals("position")) {
                    slot.position = LayoutSlot.parsePosition(reader.attrValue(i));
                } else if (aName.equals("type")) {
                    slot.type = LayoutSlot.parseType(reader.attrValue(i));
                } else if (aName.equals("width")) {
                    // A non-numeric width, height or span throws, and the catch below keeps the
                    // slot with the fields set before the failure.
                    slot.width = Integer.parseInt(reader.attrValue(i));
                } else if (aName.equals("height")) {
                    slot.height = Integer.parseInt(reader.attrValue(i));
                } else if (aName.equals("id")) {
                    String id = reader.attrValue(i);
                } else if (aName.equals("span")) {
                    slot.span = Integer.parseInt(reader.attrValue(i));
                }
            }

            while (reader.next() != XmlPullParser.END_TAG) {
                String name = reader.currentName;
                if (name.equals("type")) {
                    // A type child replaces any type attribute, because children are read after
                    // all attributes.
                    slot.type = LayoutSlot.parseType(reader.readText());
                } else if (name.equals("content")) {
                    while (reader.next() != XmlPullParser.END_TAG) {
                        String contentName = reader.currentName;
                        if (contentName.equals("text")) {
                            slot.text = reader.readText();
                        } else if (contentName.equals("imgLink")) {
                            // An imgLink starts a network fetch right here, during parsing, and
                            // the fetched result becomes slot.data.
                            slot.imgLink = reader.readText();
                            HttpRequest req = new HttpRequest(0, slot.imgLink, "GET", null, 1, null, false);
                            slot.data = NetworkLoader.getInstance().fetchWithRedirects(req);
                        } else if (contentName.equals("imgData")) {
                            // Inline imgData is decoded by Encoder.decode instead of being
                            // fetched. Whichever of imgLink and imgData comes later decides
                            // slot.data.
                            slot.data = Encoder.decode(reader.readText());
                        } else {
                            reader.skip();
                        }
                    }
                } else if (name.equals("altText")) {
                    slot.altText = reader.readText();
                } else if (name.equals("action")) {
                    while (reader.next() != XmlPullParser.END_TAG) {
                        if (reader.currentName.equals("a")) {
                            // Each a element supplies a key from its first attribute by position
                            // and a value from its text, stored at the same index of the two
                            // arrays.
                            slot.actionKeys[keyIdx++] = reader.attrValue(0);
                            slot.actionValues[valueIdx++] = reader.readText();
                        } else if (reader.currentName.equals("formPopup")) {
                            // The action popup is null if it has no form items.
                            slot.popup = parseFormPopupBody(reader);
                        } else {
                            reader.skip();
                        }
                    }
                } else if (name.equals("beaconUrl")) {
                    slot.beaconUrl = reader.readText();
                } else if (name.equals("landingUrl")) {
                    slot.landingUrl = reader.readText();
                } else {
                    reader.skip();
                }
            }
        } catch (Exception e) {
            // Errors are printed, and the partly filled slot is still returned, never null.
            e.printStackTrace();
        }

        return slot;
    }

    // Parse a search form element
    private static void parseSearchForm(ResponseReader reader, PageEntry entry, MainPage page) {
        try {
            int attrCount = reader.attrCount;

            // Callers pass exactly one non-null target: page-level calls pass page, entry-level
            // calls pass entry. The page branch is taken whenever page is non-null.
            if (page != null) {
                for (int i = 0; i < attrCount; i++) {
                    String aName = reader.attrName(i);
                    if (aName.equals("exText")) {
                        page.exText = reader.attrValue(i);
                    } else if (aName.equals("buttonText")) {
                        page.buttonText = reader.attrValue(i);
                    } else if (aName.equals("name")) {
                        page.name = reader.attrValue(i);
                    } else if (aName.equals("value")) {
                        page.value = reader.attrValue(i);
                        // The raw value is stored and immediately replaced by its PackingDecoder
                        // form, so only the decoded value remains.
                        page.value = PackingDecoder.decodeValue(page.value);
                    } else if (aName.equals("link")) {
                        page.searchLink = reader.attrValue(i);
                    } else if (aName.equals("method")) {
                        page.method = reader.attrValue(i);
                    } else if (aName.equals("defaultval")) {
                        page.defaultValue = reader.attrValue(i);
                    } else if (aName.equals("isUnicodeEditor")) {
                        // unicodeEditor is true only for exact Y and is set false otherwise, so an
                        // attribute that is present always overrides an earlier value.
                        if (reader.attrValue(i).equals("Y")) {
                            page.unicodeEditor = true;
                        } else {
                            page.unicodeEditor = false;
                        }
                    } else if (aName.equals("editType")) {
                        // editType goes through App.parseConstraints here, whereas form items keep
                        // editType as the raw string in constraintName.
                        page.editType = App.parseConstraints(reader.attrValue(i));
                    }
                }
            } else {
                for (int i = 0; i < attrCount; i++) {
                    String aName = reader.attrName(i);
                    if (aName.equals("exText")) {
                        entry.exText = reader.attrValue(i);
                    } else if (aName.equals("buttonText")) {
                        entry.buttonText = reader.attrValue(i);
                    } else if (aName.equals("name")) {
                        String fieldName = reader.attrValue(i);
                    } else if (aName.equals("value")) {
                        entry.searchValue = reader.attrValue(i);
                        entry.searchValue = PackingDecoder.decodeValue(entry.searchValue);
                    } else if (aName.equals("link")) {
                        // This write comes after the entry's own attributes were read, so the
                        // search link replaces entry.link. On navigation entries, parseMainPage
                        // then appends the ad suffix to it.
                        entry.link = reader.attrValue(i);
                    } else if (aName.equals("method")) {
                        // Entry mode keeps the method in searchMethod, leaving entry.method with
                        // the entry's own method attribute.
                        entry.searchMethod = reader.attrValue(i);
                    } else if (aName.equals("defaultval")) {
                        entry.defaultValue = reader.attrValue(i);
                    } else if (aName.equals("isUnicodeEditor")) {
                        if (reader.attrValue(i).equals("Y")) {
                            entry.unicodeEditor = true;
                        } else {
                            entry.unicodeEditor = false;
                        }
                    } else if (aName.equals("editType")) {
                        entry.editType = App.parseConstraints(reader.attrValue(i));
                    }
                }
            }

            // The element's text is read and thrown away; this is how the search element is
            // consumed.
            reader.readText();
        } catch (Exception e) {
            // Silently handle parse errors
        }
    }

    // Parse an advanced search element
    private static void parseAdvancedSearch(ResponseReader reader, PageEntry entry, MainPage page) {
        try {
            int attrCount = reader.attrCount;

            // The target is chosen as in parseSearchForm: page when it is non-null, otherwise
            // entry. Only formPopup children are used and the rest are skipped.
            if (page != null) {
                for (int i = 0; i < attrCount; i++) {
                    String aName = reader.attrName(i);
                    if (aName.equals("text")) {
                        page.advancedText = reader.attrValue(i);
                    } else if (aName.equals("autoPopup")) {
                        boolean autoPopup = reader.attrValue(i).equals("Y");
                    }
                }

                while (reader.next() != XmlPullParser.END_TAG) {
                    String name = reader.currentName;
                    if (name.equals("formPopup")) {
                        // A formPopup without items stores null.
                        page.advancedPopup = parseFormPopupBody(reader);
                    } else {
                        reader.skip();
                    }
                }
            } else {
                for (int i = 0; i < attrCount; i++) {
                    String aName = reader.attrName(i);
                    if (aName.equals("text")) {
                        entry.advancedText = reader.attrValue(i);
                    } else if (aName.equals("autoPopup")) {
                        // autoPopup is true only for exact Y.
                        entry.autoPopup = reader.attrValue(i).equals("Y");
                    }
                }

                while (reader.next() != XmlPullParser.END_TAG) {
                    String name = reader.currentName;
                    if (name.equals("formPopup")) {
                        entry.advancedPopup = parseFormPopupBody(reader);
                    } else {
                        reader.skip();
                    }
                }
            }
        } catch (Exception e) {
            // Silently handle parse errors
        }
    }

    // Parse a default list element
    private static void parseDefaultList(ResponseReader reader, PageEntry entry, MainPage page) {
        try {
            int attrCount = reader.attrCount;

            // Only the link and value attributes are stored, on the page or on the entry.
            if (page != null) {
                for (int i = 0; i < attrCount; i++) {
                    String aName = reader.attrName(i);
                    if (aName.equals("title")) {
                        String title = reader.attrValue(i);
                    } else if (aName.equals("link")) {
                        page.defaultLink = reader.attrValue(i);
                    } else if (aName.equals("method")) {
                        String method = reader.attrValue(i);
                    } else if (aName.equals("value")) {
                        page.defaultListValue = reader.attrValue(i);
                    }
                }
            } else {
                for (int i = 0; i < attrCount; i++) {
                    String aName = reader.attrName(i);
                    if (aName.equals("title")) {
                        String title = reader.attrValue(i);
                    } else if (aName.equals("link")) {
                        entry.defaultLink = reader.attrValue(i);
                    } else if (aName.equals("method")) {
                        String method = reader.attrValue(i);
                    } else if (aName.equals("value")) {
                        entry.defaultListValue = reader.attrValue(i);
                    }
                }
            }

            // The element's text is read and thrown away, which consumes the element.
            reader.readText();
        } catch (Exception e) {
            // Silently handle parse errors
        }
    }

    // Parse subscription info from the response
    private static HandlerEntry parseSubscription(ResponseReader reader) {
        // Attributes give id, subStatus and option; children add the label, the default text and
        // an optional popup.
        HandlerEntry subInfo = new HandlerEntry();

        try {
            int attrCount = reader.attrCount;
            for (int i = 0; i < attrCount; i++) {
                String aName = reader.attrName(i);
                if (aName.equals("id")) {
                    subInfo.id = reader.attrValue(i);
                } else if (aName.equals("subStatus")) {
                    subInfo.subStatus = reader.attrValue(i);
                } else if (aName.equals("option")) {
                    subInfo.option = reader.attrValue(i);
                }
            }

            while (reader.next() != XmlPullParser.END_TAG) {
                String name = reader.currentName;
                if (name.equals("details")) {
                    int detailAttrs = reader.attrCount;
                    for (int i = 0; i < detailAttrs; i++) {
                        String aName = reader.attrName(i);
                        if (aName.equals("amt")) {
                            String amount = reader.attrValue(i);
                        } else if (aName.equals("valPeriod")) {
                            String validPeriod = reader.attrValue(i);
                        } else if (aName.equals("action")) {
                            // Of the details attributes only action is stored, as actionType, and
                            // the details text becomes label.
                            subInfo.actionType = reader.attrValue(i);
                        } else if (aName.equals("expDate")) {
                            String expDate = reader.attrValue(i);
                        } else if (aName.equals("trialperiod")) {
                            String trialPeriod = reader.attrValue(i);
                        }
                    }
                    subInfo.label = reader.readText();
                } else if (name.equals("defaultText")) {
                    subInfo.defaultText = reader.readText();
                } else if (name.equals("formPopup")) {
                    // popup is null when the form has no items.
                    subInfo.popup = parseFormPopupBody(reader);
                } else {
                    reader.skip();
                }
            }
        } catch (Exception e) {
            // Silently handle parse errors
        }

        // subInfo is returned even after a failure, holding the fields set so far.
        return subInfo;
    }

    // Parse the body of a form popup
    private static FormPopup parseFormPopupBody(ResponseReader reader) {
        // Attributes give the item and option delimiters, and children build items and commands.
        // The popup is returned only if at least one form item was kept.
        FormPopup popup = new FormPopup();

        try {
            int attrCount = reader.attrCount;
            for (int i = 0; i < attrCount; i++) {
                String aName = reader.attrName(i);
                if (aName.equals("scope")) {
                    String scope = reader.attrValue(i);
                } else if (aName.equals("delimitItem")) {
                    popup.delimitItem = reader.attrValue(i);
                } else if (aName.equals("delimitOption")) {
                    popup.delimitOption = reader.attrValue(i);
                }
            }

            while (reader.next() != XmlPullParser.END_TAG) {
                String name = reader.currentName;
                if (name.equals("title")) {
                    popup.title = reader.readText();
                } else if (name.equals("desc")) {
                    popup.headerText = reader.readText();
                } else if (name.equals("handler")) {
                    // Only handler text of exactly custom turns on imageMode; any other value
                    // leaves it unchanged.
                    if (reader.readText().equals("custom")) {
                        popup.imageMode = true;
                    }
                } else if (name.equals("formItem")) {
                    int itemAttrs = reader.attrCount;
                    // Each formItem is built from its attributes first, so its type is known
                    // before its children are read.
                    Item formItem = new Item();

                    for (int i = 0; i < itemAttrs; i++) {
                        String aName = reader.attrName(i);
                        if (aName.equals("type")) {
                            formItem.type = Item.parseType(reader.attrValue(i));
                        } else if (aName.equals("width")) {
                            int width = Integer.parseInt(reader.attrValue(i));
                        } else if (aName.equals("height")) {
                            int height = Integer.parseInt(reader.attrValue(i));
                        } else if (aName.equals("isDropDown")) {
                            if (reader.attrValue(i).equals("Y")) {
                                formItem.dropDown = true;
                            } else {
                                formItem.dropDown = false;
                            }
                        } else if (aName.equals("isUnicodeEditor")) {
                            if (reader.attrValue(i).equals("Y")) {
                                formItem.unicodeEditor = true;
                            } else {
                                formItem.unicodeEditor = false;
                            }
                        } else if (aName.equals("editType")) {
                            // editType is kept here as the raw string.
                            formItem.constraintName = reader.attrValue(i);
                        } else if (aName.equals("value")) {
                            // The value attribute becomes the item's hint.
                            formItem.hint = reader.attrValue(i);
                        }
                    }

                    while (reader.next() != XmlPullParser.END_TAG) {
                        String innerName = reader.currentName;
                        if (innerName.equals("title")) {
                            // A title inside a form item is read and thrown away.
                            reader.readText();
                        } else if (innerName.equals("desc")) {
                            // Type comes from the attributes, which are already read at this
                            // point, so type 7 items store their description in url.
                            if (formItem.type == 7) {
                                formItem.url = reader.readText();
                            } else {
                                formItem.label = reader.readText();
                            }
                        } else if (innerName.equals("option")) {
                            Choice option = new Choice();
                            int optionAttrs = reader.attrCount;

                            for (int i = 0; i < optionAttrs; i++) {
                                String aName = reader.attrName(i);
                                if (aName.equals("name")) {
                                    option.value = reader.attrValue(i);
                                } else if (aName.equals("isSelected")) {
                                    // isSelected uses the word true, not the Y used by other flags
                                    // in this class; any other value sets selected to false.
                                    if (reader.attrValue(i).equals("true")) {
                                        option.selected = true;
                                    } else {
                                        option.selected = false;
                                    }
                                } else if (aName.equals("action")) {
                                    option.imageKey = reader.attrValue(i);
                                }
                            }

                            // The option's text becomes its label once its attributes have been
                            // read.
                            option.label = reader.readText();

                            // An option that carries an action is kept only if
                            // ServerUrls.allowedActions contains that action, and options without
                            // one are always kept. For example, if only share is allowed, an
                            // option with action share is kept, one with action call is dropped,
                            // and one with no action is kept.
                            if (option.imageKey != null) {
                                if (!ServerUrls.allowedActions.contains(option.imageKey)) {
                                    // Action not allowed, skip it
                                } else {
                                    formItem.choices.addElement(option);
                                }
                            }

                            if (option.imageKey == null) {
                                formItem.choices.addElement(option);
                            }
                        } else if (innerName.equals("submit")) {
                            int submitAttrs = reader.attrCount;
                            for (int i = 0; i < submitAttrs; i++) {
                                String aName = reader.attrName(i);
                                if (aName.equals("replaceText")) {
                                    // replaceText becomes the token, and the submit element's text
                                    // becomes the template.
                                    formItem.token = reader.attrValue(i);
                                }
                            }
                            formItem.template = reader.readText();
                        } else if (innerName.equals("button")) {
                            int btnAttrs = reader.attrCount;
                            // Button attributes fill a ContentInfo, and its waitText and confText
                            // children are read and thrown away. If several buttons appear, the
                            // last one becomes formItem.content.
                            ContentInfo button = new ContentInfo();

                            for (int i = 0; i < btnAttrs; i++) {
                                String aName = reader.attrName(i);
                                if (aName.equals("name")) {
                                    button.name = reader.attrValue(i);
                                } else if (aName.equals("action")) {
                                    button.method = reader.attrValue(i);
                                } else if (aName.equals("dest")) {
                                    button.target = reader.attrValue(i);
                                } else if (aName.equals("replaceText")) {
                                    button.token = reader.attrValue(i);
                                } else if (aName.equals("responseText")) {
                                    button.template = reader.attrValue(i);
                                }
                            }

                            while (reader.next() != XmlPullParser.END_TAG) {
                                String btnName = reader.currentName;
                                if (btnName.equals("waitText")) {
                                    reader.readText();
                                } else if (btnName.equals("confText")) {
                                    reader.readText();
                                } else {
                                    reader.skip();
                                }
                            }

                            formItem.content = button;
                        } else {
                            reader.skip();
                        }
                    }

                    // A type 6 item is kept only if it has at least one choice, so one whose
                    // options were all rejected by the action filter is dropped. Items of every
                    // other type are always kept.
                    if (formItem.type != 6 || formItem.choices.size() > 0) {
                        popup.items.addElement(formItem);
                    }
                } else if (name.equals("command")) {
                    // Each command element becomes a FormField, which is added to popup.fields
                    // whether or not it has children.
                    FormField cmd = new FormField();
                    int cmdAttrs = reader.attrCount;

                    for (int i = 0; i < cmdAttrs; i++) {
                        String aName = reader.attrName(i);
                        if (aName.equals("type")) {
                            cmd.type = reader.attrValue(i);
                        } else if (aName.equals("name")) {
                            cmd.name = reader.attrValue(i);
                        } else if (aName.equals("action")) {
                            cmd.action = reader.attrValue(i);
                        } else if (aName.equals("method")) {
                            cmd.method = reader.attrValue(i);
                        }
                    }

                    while (reader.next() != XmlPullParser.END_TAG) {
                        String cmdName = reader.currentName;
                        if (cmdName.equals("formSubmit")) {
                            int submitAttrs = reader.attrCount;
                            for (int i = 0; i < submitAttrs; i++) {
                                String aName = reader.attrName(i);
                                if (aName.equals("dest")) {
                                    // The formSubmit dest becomes the URL, replaceText becomes the
                                    // token, and its text becomes the body.
                                    cmd.url = reader.attrValue(i);
                                } else if (aName.equals("replaceText")) {
                                    cmd.token = reader.attrValue(i);
                                }
                            }
                            cmd.body = reader.readText();
                        } else if (cmdName.equals("waitText")) {
                            cmd.progressText = reader.readText();
                        } else if (cmdName.equals("confText")) {
                            cmd.confirmText = reader.readText();
                        } else {
                            reader.skip();
                        }
                    }

                    popup.fields.addElement(cmd);
                } else {
                    reader.skip();
                }
            }
        } catch (Exception e) {
            // Silently handle parse errors
        }

        // A popup with commands but no form items returns null, as does one that failed before any
        // item was added. A failure after an item was added still returns the partial popup.
        if (popup.items.size() > 0) {
            return popup;
        } else {
            return null;
        }
    }
}
