/*
 * Keeps the application's data in MIDP record stores: news members split between an in-family and
 * a non-family store, each member's categories in a store named after its key, a splash image, and
 * the settings, state, credentials, selected ids and usage reports handled by recordStep. Records
 * are written through appendRecord or updateRecord, which prefix a one-byte additive checksum, and
 * read back through readRecord, which strips it and deletes any record that fails. Two in-memory
 * maps from member key to record id let saveMember, loadMember and deleteMember find records
 * without scanning; recordStep(2) fills them and saves and deletes keep them current. Most errors
 * are caught and ignored, so failures show up as null, -1, empty results or unchanged state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements RecordComparator so the single instance can order member records by sort id when
 * loadMembers enumerates them; compare and readResource are its only instance methods.
 */
public final class RecordStorage implements RecordComparator {

  /**
   * Shared monitor held around every raw record read and write, separate from the class monitor
   * that the synchronized static methods take.
   */
  public static Object lock = new Object();

  /**
   * Comparator handed to enumerateRecords in loadMembers; it stays null until getInstance runs,
   * and a null comparator leaves the enumeration order unspecified.
   */
  private static RecordStorage instance;

  private RecordStorage() {

  }

  /**
   * Creates the instance on first call and returns the same one afterwards; loadMembers needs this
   * to have run for its records to come back sorted.
   */
  public static RecordStorage getInstance() {
    if (instance == null) {
      instance = new RecordStorage();
    }
    return instance;
  }

  /**
   * Any exception, including one from a null store or a store already closed, is swallowed, so
   * callers can call this unconditionally in finally blocks. RMS keeps an open count, so a store
   * only really closes once each open has been matched by a close.
   */
  public static void closeStore(RecordStore store) {
    try {
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Deleting a store that does not exist or is still open throws, and that is ignored; callers use
   * this to start a store afresh before reopening it with create set.
   */
  public static void deleteStore(String storeName) {
    try {
      RecordStore.deleteRecordStore(storeName);
    } catch (Exception e) {
    }
  }

  /**
   * Maps member key to its record id in IN_FAMILY_LIST, with ids kept as decimal strings that
   * getRecordId parses.
   */
  private final static Hashtable inFamilyIds = new Hashtable(); // key,recordid
  /**
   * Same for NON_FAMILY_LIST; saveMember moves a key across when its family flag changes.
   */
  private final static Hashtable nonFamilyIds = new Hashtable(); // key,recordid

  /**
   * With duplicate keys the later record id wins. A missing store leaves the map untouched.
   */
  private static void loadIds(String storeName, Hashtable ids) {
    RecordStore store = null;

    try {
      // Opened without create, so a missing store throws and ends in the empty catch.
      store = RecordStore.openRecordStore(storeName, false);
      RecordEnumeration re = store.enumerateRecords(null, null, false);

      while (re.hasNextElement()) {
        int recId = re.nextRecordId();

        NewsItem np = decodeMember(readRecord(store, recId));
        // A record that failed its checksum has been deleted by readRecord and is skipped.
        if (np != null) {
          ids.put(np.key, "" + recId);
        }
      }
    } catch (Exception e) {
    } finally {
      closeStore(store);
    }
  }

  public static void saveSplash(byte[] splash) {
    RecordStore store = null;

    // A null or empty image is ignored and leaves any earlier splash in place.
    if (splash == null || splash.length <= 0) {
      return;
    }

    try {
      // Deleting first means the store holds exactly one record, which loadSplash takes as the
      // first one.
      deleteStore("SPLASH");
      store = RecordStore.openRecordStore("SPLASH", true);
      appendRecord(store, splash);
    } catch (Exception e) {
    } finally {
      closeStore(store);
    }
  }

  public static byte[] loadSplash() {
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore("SPLASH", false);
      RecordEnumeration re = store.enumerateRecords(null, null, false);
      byte[] splash = null;

      // Only the first record is read; if its checksum fails, readRecord deletes it and null is
      // returned.
      if (re.hasNextElement()) {
        splash = readRecord(store, re.nextRecordId());
      }

      return splash;
    } catch (Exception e) {
    } finally {
      closeStore(store);
    }

    return null;
  }

  /**
   * The in-family map is checked first; -1 means the key is in neither map.
   */
  private static int getRecordId(String title) {
    int result = -1;
    Hashtable ids = null;

    if (inFamilyIds.containsKey(title)) {
      ids = inFamilyIds;
    } else if (nonFamilyIds.containsKey(title)) {
      ids = nonFamilyIds;
    } else {
      return result;
    }

    // Ids are stored as strings, so "7" parses to 7.
    result = Integer.parseInt((String) ids.get(title));
    return result;
  }

  /**
   * Reads the stored copy before encoding so checked states, and the sort id when keepSortId is
   * set, carry over from it. A member whose family flag changed since its last save leaves the
   * other store and id map first. After the write, the id map for np.inFamily is updated to the
   * record id.
   */
  public synchronized static void saveMember(NewsItem np, boolean saveCategories, boolean keepSortId) {
    RecordStore store = null;
    int recId = -1;

    try {
      // loadMember finds the key through the id maps, so on a first save nothing is found and
      // mergeMemberStates returns at once.
      mergeMemberStates(np, loadMember(np.key), keepSortId);
      byte[] data = encodeMember(np);

      // This is the map of the opposite family; a hit means the member was last saved with the
      // other flag. Example: saved with inFamily false, now true, so its id sits in nonFamilyIds
      // and that record is deleted from NON_FAMILY_LIST.
      Hashtable oldIds = np.inFamily ? nonFamilyIds : inFamilyIds;
      if (oldIds.containsKey(np.key)) {
        store = RecordStore.openRecordStore(np.inFamily ? "NON_FAMILY_LIST" : "IN_FAMILY_LIST", false);
        store.deleteRecord(Integer.parseInt((String) oldIds.remove(np.key)));
        closeStore(store);
      }

      store = RecordStore.openRecordStore(np.inFamily ? "IN_FAMILY_LIST" : "NON_FAMILY_LIST", true);

      // Runs after the key was removed from the opposite map, so any id found here belongs to the
      // store opened just above.
      recId = getRecordId(np.key);

      // record already exists, update it
      if (recId != -1) {
        updateRecord(store, recId, data);
      }
      // otherwise, save a new record
      else {
        recId = appendRecord(store, data);
      }

      (np.inFamily ? inFamilyIds : nonFamilyIds).put(np.key, "" + recId);

      // Categories are rewritten only when asked and non-empty; saveCategories replaces the whole
      // category store, so the checked states merged above are what get stored.
      if (saveCategories && np.categories.size() > 0) {
        saveCategories(np.key, np.categories);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeStore(store);
    }
  }

  /**
   * The store is chosen by which id map holds the key, not by any field of the record.
   */
  public synchronized static NewsItem loadMember(String title) {
    NewsItem np = null;
    RecordStore store = null;

    try {
      // An unknown key gives -1, but the branch below returns null before that id is used.
      int recId = getRecordId(title);
      String storeName = null;

      if (inFamilyIds.containsKey(title)) {
        storeName = "IN_FAMILY_LIST";
      } else if (nonFamilyIds.containsKey(title)) {
        storeName = "NON_FAMILY_LIST";
      } else {
        return null;
      }

      store = RecordStore.openRecordStore(storeName, false);
      // If readRecord rejected the record, decodeMember returns null, the next line throws
      // NullPointerException and the catch leaves the result null.
      np = decodeMember(readRecord(store, recId));
      // Categories live in their own store named after the key, so they are loaded separately.
      np.categories = loadCategories(np.key);
    } catch (Exception e) {
    } finally {
      closeStore(store);
    }

    return np;
  }

  public synchronized static Vector loadMembers(String storeName) {

    RecordStore store = null;
    // Starts with capacity one and grows one slot at a time.
    Vector members = new Vector(1, 1);

    try {
      store = RecordStore.openRecordStore(storeName, false);
      // Passing instance as the comparator makes the enumeration return records in ascending sort
      // id via compare.
      RecordEnumeration re = store.enumerateRecords(null, instance, false);
      while (re.hasNextElement()) {
        int recId = re.nextRecordId();
        byte[] data = readRecord(store, recId);

        NewsItem np;

        if ((np = decodeMember(data)) != null) {
          members.addElement(np);
        }
      }
    } catch (Exception e) {
    } finally {
      closeStore(store);
    }
    return members;
  }

  // orders members by sort id; records that fail to decode sort last
  public final int compare(byte[] item1, byte[] item2) {
    // The comparator sees raw stored bytes including the checksum byte, so it is stripped first; a
    // record that fails it becomes null and decodes to null. Sort ids 2 and 5 give PRECEDES, 5 and
    // 5 give EQUIVALENT.
    item1 = stripChecksum(item1);
    item2 = stripChecksum(item2);

    NewsItem item1decoded = decodeMember(item1);
    NewsItem item2decoded = decodeMember(item2);

    if (item2decoded == null || item1decoded == null) {
      return RecordComparator.FOLLOWS;
    }

    if (item1decoded.index < item2decoded.index) {
      return RecordComparator.PRECEDES;
    } else if (item1decoded.index == item2decoded.index) {
      return RecordComparator.EQUIVALENT;
    } else {
      return RecordComparator.FOLLOWS;
    }
  }

  /**
   * Both id maps and the categories store are cleared, so the key is unknown afterwards.
   */
  public synchronized static void deleteMember(NewsItem np) {
    RecordStore store = null;

    try {
      // An unknown key gives -1, deleteRecord then throws, and the maps and the categories store
      // are left as they were.
      int recId = getRecordId(np.key);
      // The store is picked from np.inFamily here, while loadMember picks it from the id maps.
      store = RecordStore.openRecordStore(np.inFamily ? "IN_FAMILY_LIST" : "NON_FAMILY_LIST", false);
      store.deleteRecord(recId);

      inFamilyIds.remove(np.key);
      nonFamilyIds.remove(np.key);

      deleteStore(np.key + "_categories");
    } catch (Exception e) {
    } finally {
      closeStore(store);
    }
  }

  /**
   * Field order here must match decodeMember exactly. The logo has no length prefix and takes the
   * rest of the record, so it must stay last.
   */
  private static byte[] encodeMember(NewsItem np) {
    if (np == null) {
      return null;
    }

    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    byte[] data = null;

    try {
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);

      // writeUTF throws NullPointerException on a null string field; the catch then leaves data
      // null.
      dos.writeInt(np.index);
      dos.writeUTF(np.language);
      dos.writeUTF(np.key);
      dos.writeUTF(np.englishName);
      dos.writeUTF(np.unicodeName);
      dos.writeUTF(np.categoryListVersion);
      dos.writeBoolean(np.inFamily);
      dos.writeUTF(np.logoUrl);
      dos.writeBoolean(np.phoneFont);
      dos.writeUTF(np.displayLanguage);
      dos.writeUTF(np.group);
      dos.writeBoolean(np.naviPhoneFont);
      dos.writeBoolean(np.published);
      dos.writeBoolean(np.isNew);

      // Written raw after the last boolean so decodeMember can take every remaining byte as the
      // logo.
      if (np.logo != null) {
        dos.write(np.logo);
      }

      data = baos.toByteArray();
      dos.close();
      baos.close();
    } catch (Exception e) {
    }

    return data;
  }

  private static NewsItem decodeMember(byte[] data) {
    if (data == null) {
      return null;
    }

    // Returned even if a read below throws, so a short or malformed record yields a partly filled
    // item rather than null.
    NewsItem np = new NewsItem();
    ByteArrayInputStream bais;
    DataInputStream dis;

    try {
      bais = new ByteArrayInputStream(data);
      dis = new DataInputStream(bais);

      np.index = dis.readInt();
      np.language = dis.readUTF();
      np.key = dis.readUTF();
      np.englishName = dis.readUTF();
      np.unicodeName = dis.readUTF();
      np.categoryListVersion = dis.readUTF();
      np.inFamily = dis.readBoolean();
      np.logoUrl = dis.readUTF();
      np.phoneFont = dis.readBoolean();
      np.displayLanguage = dis.readUTF();
      np.group = dis.readUTF();
      np.naviPhoneFont = dis.readBoolean();
      np.published = dis.readBoolean();
      np.isNew = dis.readBoolean();

      // Every byte left after the fixed fields is the logo.
      int numBytes = dis.available();
      if (numBytes > 0) {
        byte[] body = new byte[numBytes];
        int num = dis.read(body);
        byte[] temp = new byte[num];
        System.arraycopy(body, 0, temp, 0, body.length);
        np.logo = temp;
      }

      dis.close();
    } catch (Exception e) {
    }

    return np;
  }

  public synchronized static void saveCategories(String name, Vector attachments) {
    RecordStore store = null;
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;

    // An empty list leaves any existing categories store in place.
    if (attachments.size() <= 0) {
      return;
    }


    // The store is rebuilt from scratch with one record per category in list order, each using the
    // field layout loadCategories reads, body last and without a length prefix.
    deleteStore(name + "_categories");
    try {

      store = RecordStore.openRecordStore(name + "_categories", true);

      for (int i = 0; i < attachments.size(); i++) {
        Category category = (Category) attachments.elementAt(i);
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);

        dos.writeInt(category.index);
        dos.writeUTF(category.id);
        dos.writeUTF(category.name);
        dos.writeUTF(category.unicodeName);
        dos.writeUTF(category.link);
        dos.writeBoolean(category.checked);

        if (category.body != null) {
          dos.write(category.body);
        }

        byte[] data = baos.toByteArray();

        dos.close();
        baos.close();

        appendRecord(store, data);
      }
    } catch (Exception e) {
    } finally {
      closeStore(store);
    }
  }

  /**
   * Copies the sort id from the stored copy when keepSortId is set, and copies each category's
   * checked flag where the stored list holds an equal category, as judged by Category's equals;
   * categories new to current keep their own flag.
   */
  private static void mergeMemberStates(NewsItem current,
      NewsItem fromStore,
      boolean keepSortId) {
    if (fromStore == null || current == null) {
      return;
    }

    if (keepSortId) {
      current.index = fromStore.index;
    }

    for (int i = 0; i < current.categories.size(); i++) {
      Category cat = (Category) current.categories.elementAt(i);
      if (fromStore.categories.contains(cat)) {
        Category prevCat = (Category) fromStore.categories.elementAt(fromStore.categories.indexOf(cat));
        cat.checked = prevCat.checked;
      }
    }
  }

  public synchronized static Vector loadCategories(String name) {
    RecordStore store = null;

    DataInputStream dis = null;
    ByteArrayInputStream bais = null;
    Vector categories = new Vector(1, 1);

    try {
      store = RecordStore.openRecordStore(name + "_categories", false);
      // ensure order of categories is correct for display
      Category cats[] = new Category[store.getNumRecords()];

      RecordEnumeration re = store.enumerateRecords(null, null, false);

      while (re.hasNextElement()) {
        Category category = new Category();

        int recId = re.nextRecordId();
        byte[] data = readRecord(store, recId);

        // if one record is invalid, we must delete the store
        if (data == null) {
          closeStore(store);
          deleteStore(name + "_categories");
          return categories;
        }

        bais = new ByteArrayInputStream(data);
        dis = new DataInputStream(bais);

        category.index = dis.readInt();
        category.id = dis.readUTF();
        category.name = dis.readUTF();
        category.unicodeName = dis.readUTF();
        // savedLink starts equal to link and keeps a copy of the stored value.
        category.savedLink = category.link = dis.readUTF();
        category.checked = dis.readBoolean();

        // Whatever follows the boolean is the body; when nothing remains, body stays null.
        byte[] temp = new byte[dis.available()];
        int num = dis.read(temp);
        byte body[] = null;

        if (num > 0) {
          body = new byte[num];
          System.arraycopy(temp, 0, body, 0, temp.length);
        }

        category.body = body;

        // Each record goes into the slot named by its own index, so display order follows the
        // stored index, not record ids. Indices must lie in 0 to count-1; one outside that throws,
        // and the catch returns an empty list because nothing is added until the loop ends.
        cats[category.index] = category;

        dis.close();
      }

      for(int i = 0; i < cats.length; i++) {
        categories.addElement(cats[i]);
      }
    } catch (Exception e) {
    } finally {
      closeStore(store);
    }
    return categories;
  }

  /**
   * Returns the payload without its leading checksum byte, or null when data is null, empty or its
   * checksum disagrees.
   */
  private static byte[] stripChecksum(byte[] data) {
    try {
      if (!verifyChecksum(data)) {
        return null;
      }

      byte[] temp = new byte[data.length - 1];
      System.arraycopy(data, 1, temp, 0, temp.length);
      return temp;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Sums every byte into a byte, so the total wraps modulo 256: {1, 2, 3} gives 6 and the record
   * {6, 1, 2, 3}, while {100, 100} sums to 200 and is stored as -56.
   */
  private static byte[] addChecksum(byte[] data) {
    byte checksum = 0;

    for (int i = 0; i < data.length; i++) {
      checksum += data[i];
    }

    byte[] temp = new byte[data.length + 1];
    temp[0] = checksum;
    System.arraycopy(data, 0, temp, 1, data.length);
    return temp;
  }

  /**
   * Recomputes the same wrapped sum over bytes 1 to the end and compares it with byte 0; an empty
   * array throws on data[0], and callers catch that.
   */
  private static boolean verifyChecksum(byte[] data) {
    if (data == null) {
      return false;
    }

    byte storedChecksum = data[0];
    byte calculatedChecksum = 0;

    for (int i = 1; i < data.length; i++) {
      calculatedChecksum += data[i];
    }

    return (storedChecksum == calculatedChecksum) ? true : false;
  }

  /**
   * Returns the new record id, or -1 if adding the checksum or the record fails.
   */
  private static int appendRecord(RecordStore store, byte[] data) {
    int recId = -1;

    synchronized (lock) {
      try {
        byte[] dataWithChecksum = addChecksum(data);
        recId = store.addRecord(dataWithChecksum, 0, dataWithChecksum.length);
      } catch (Exception e) {
      }
    }
    return recId;
  }

  private static void updateRecord(RecordStore store, int recId, byte[] data) {
    synchronized (lock) {
      try {
        byte[] dataWithChecksum = addChecksum(data);
        store.setRecord(recId, dataWithChecksum, 0, dataWithChecksum.length);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Returns the payload or null; a record whose checksum fails is deleted here, so callers walking
   * an enumeration just skip it, and an unknown id also yields null.
   */
  public static byte[] readRecord(RecordStore store, int recId) {
    synchronized (lock) {
      try {
        byte[] dataWithChecksum = store.getRecord(recId);
        byte[] data = stripChecksum(dataWithChecksum);

        if (data == null) {
          store.deleteRecord(recId);
        }

        return data;
      } catch (Exception e) {
        return null;
      }
    }
  }

  /**
   * Reads a bundled resource in a single read sized by available(); a missing resource makes
   * getResourceAsStream return null, and the resulting exception leaves b null.
   */
  public final byte[] readResource(String name) {
    byte[] b = null;
    InputStream is = null;

    try {
      is = getClass().getResourceAsStream(name);
      b = new byte[is.available()];
      is.read(b, 0, b.length);
      is.close();
    } catch (Exception e) {
    }

    return b;
  }

  /**
   * Dispatches on step: 1 writes family settings, then runs 3 and 12; 2 reads them and rebuilds
   * both id maps, then runs 4 and 13; 3 and 4 write and read app state; 5 clears isNew flags; 6
   * and 7 write and read settings, 7 then running 9; 8 and 9 write and read credentials; 10 and 11
   * append usage reports; 12 and 13 write and read selected ids. Each write and its read must keep
   * the same field order.
   */
  public static void recordStep(int step) {
    RecordStore store = null;
    String recordText = null;
    DataOutputStream dos = null;

    try {
      switch (step) {
        case 1:
          // Each write step deletes its store first so it holds one record, which the matching
          // read step takes as the first record.
          deleteStore("FAMILY");
          store = RecordStore.openRecordStore("FAMILY", true);
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          dos = new DataOutputStream(baos);

          dos.writeUTF(App.fKey);
          dos.writeUTF(App.familyName);
          dos.writeUTF(App.npListVer);
          dos.writeBoolean(App.groupByLanguage);
          dos.writeBoolean(App.downloadLogos);

          appendRecord(store, baos.toByteArray());
          dos.close();
          baos.close();
          closeStore(store);
          recordStep(3);
          closeStore(store);
          recordStep(12);
          break;
        case 2:
          store = RecordStore.openRecordStore("FAMILY", false);
          RecordEnumeration re = store.enumerateRecords(null, null, false);

          if (re.hasNextElement()) {
            int recId = re.nextRecordId();
            byte[] data = readRecord(store, recId);

            // A corrupt family record was already deleted by readRecord, so the family is reset
            // instead of read.
            if (data == null) {
              closeStore(store);
              App.resetFamily();
            } else {
              DataInputStream dis = null;

              if (data != null) {
                dis = new DataInputStream(new ByteArrayInputStream(data));
              }

              App.fKey = dis.readUTF();
              App.familyName = dis.readUTF();
              App.npListVer = dis.readUTF();
              App.groupByLanguage = dis.readBoolean();
              App.downloadLogos = dis.readBoolean();

              dis.close();
            }
          }

          // The id maps are rebuilt even when the family store has no record.
          loadIds("IN_FAMILY_LIST", inFamilyIds);
          loadIds("NON_FAMILY_LIST", nonFamilyIds);
          closeStore(store);
          recordStep(4);
          closeStore(store);
          recordStep(13);
          break;
        case 3:
          deleteStore("APP_STATE");
          store = RecordStore.openRecordStore("APP_STATE", true);
          ByteArrayOutputStream stateOut = new ByteArrayOutputStream();
          dos = new DataOutputStream(stateOut);

          dos.writeUTF(App.npKey);
          dos.writeUTF(App.categoryId);

          appendRecord(store, stateOut.toByteArray());
          stateOut.close();
          dos.close();
          break;
        case 4:
          store = RecordStore.openRecordStore("APP_STATE", false);
          RecordEnumeration stateRecords = store.enumerateRecords(null, null, false);

          if (stateRecords.hasNextElement()) {
            int recId = stateRecords.nextRecordId();
            byte[] data = readRecord(store, recId);

            // Breaking here leaves the app state as it was.
            if (data == null) {
              break;
            }

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

            App.setKey(dis.readUTF());
            App.categoryId = dis.readUTF();

            dis.close();
          }
          break;
        case 5:
          store = RecordStore.openRecordStore("IN_FAMILY_LIST", false);
          RecordEnumeration memberRecords = store.enumerateRecords(null, null, false);

          while (memberRecords.hasNextElement()) {
            // nextRecord returns raw bytes, so the checksum is stripped here rather than by
            // readRecord, and a failing record is skipped, not deleted.
            byte[] dataWithChecksum = memberRecords.nextRecord();

            // Clears the isNew flag and rewrites the member, keeping its sort id and leaving its
            // categories alone.
            NewsItem np = decodeMember(stripChecksum(dataWithChecksum));
            if (np != null && np.isNew) {
              np.isNew = false;
              saveMember(np, false, true);
            }
          }
          break;
        case 6:
          deleteStore("AppSetting");
          store = RecordStore.openRecordStore("AppSetting", true);
          ByteArrayOutputStream settingsOut = new ByteArrayOutputStream();
          dos = new DataOutputStream(settingsOut);

          // Thirteen fields, read back by step 7 in exactly this order; a record with fewer fields
          // makes a read in step 7 throw, which clears serverUrl and still runs step 9.
          dos.writeBoolean(App.firstLaunch);
          dos.writeUTF(App.language);
          dos.writeUTF(App.serverUrl);
          dos.writeUTF(App.deviceId);
          dos.writeBoolean(App.soundEnabled);
          dos.writeUTF(UpgradeCheckScreen.nonFamilyListUrl);
          dos.writeBoolean(App.vibrationEnabled);
          dos.writeBoolean(App.autoUpdate);
          dos.writeBoolean(App.showHints);
          dos.writeUTF(AdLoader.baseUrl);
          dos.writeUTF(AdLoader.appId);
          dos.writeInt(AdLoader.p1Index);
          dos.writeInt(AdLoader.p2Index);

          appendRecord(store, settingsOut.toByteArray());

          dos.close();
          settingsOut.close();
          break;
        case 7:
          store = RecordStore.openRecordStore("AppSetting", false);
          RecordEnumeration settingsRecords = store.enumerateRecords(null, null, false);

          if (settingsRecords.hasNextElement()) {
            int recId = settingsRecords.nextRecordId();
            byte[] data = readRecord(store, recId);
            if (data != null) {
              ByteArrayInputStream bais = new ByteArrayInputStream(data);
              DataInputStream dis = new DataInputStream(bais);

              App.firstLaunch = dis.readBoolean();
              App.language = dis.readUTF();
              App.serverUrl = dis.readUTF();
              App.deviceId = dis.readUTF();
              App.soundEnabled = dis.readBoolean();
              UpgradeCheckScreen.nonFamilyListUrl = dis.readUTF();
              App.vibrationEnabled = dis.readBoolean();
              App.autoUpdate = dis.readBoolean();
              App.showHints = dis.readBoolean();
              AdLoader.baseUrl = dis.readUTF();
              AdLoader.appId = dis.readUTF();
              AdLoader.p1Index = dis.readInt();
              AdLoader.p2Index = dis.readInt();

              bais.close();
              dis.close();
            }
          }
          closeStore(store);
          // Credentials are loaded only after settings; the catch below also runs step 9 when
          // settings fail.
          recordStep(9);
          break;
        case 9:
          store = RecordStore.openRecordStore("APP_CREDENTIALS", false);
          RecordEnumeration credentialsRecords = store.enumerateRecords(null, null, false);

          if (credentialsRecords.hasNextElement()) {
            int recId = credentialsRecords.nextRecordId();
            byte[] data = readRecord(store, recId);
             if (data == null) {
              break;
            }


            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            App.userId = dis.readUTF();
            App.authToken = dis.readUTF();
            NetworkLoader.urlSuffix = dis.readUTF();
            UpgradeCheckScreen.friendSms = dis.readUTF();

            dis.close();
            bais.close();
          }
          break;
        case 8:
          deleteStore("APP_CREDENTIALS");
          store = RecordStore.openRecordStore("APP_CREDENTIALS", true);
          ByteArrayOutputStream credentialsOut = new ByteArrayOutputStream();
          dos = new DataOutputStream(credentialsOut);

          dos.writeUTF(App.userId);
          dos.writeUTF(App.authToken);
          dos.writeUTF(NetworkLoader.urlSuffix);
          dos.writeUTF(UpgradeCheckScreen.friendSms);

          appendRecord(store, credentialsOut.toByteArray());

          dos.close();
          credentialsOut.close();
          break;
        case 10:
          // Runs only when the buffer has text and an npKey is set; the buffer is replaced with an
          // empty one, so each text is appended once.
          if (App.usageReport.toString().length() > 0 && !"".equals(App.npKey)) {
            store = RecordStore.openRecordStore("USAGE_REPORTS", true);
            // With npKey k and buffer text t the record is <np><npKey>k</npKey>t</np>.
            recordText = "<np><npKey>" + App.npKey + "</npKey>" + App.usageReport.toString() + "</np>";
            App.usageReport = new StringBuffer("");
            // getBytes uses the platform default encoding.
            appendRecord(store, recordText.getBytes());
          }
          break;
        case 11:
          if (App.classifiedUsageReport.toString().length() > 0 && !"".equals(App.npKey)) {
            store = RecordStore.openRecordStore("CLASSIFIED_USAGE_REPORTS", true);
            recordText = "<np><npKey>" + App.npKey + "</npKey>" + App.classifiedUsageReport.toString() + "</np>";
            App.classifiedUsageReport = new StringBuffer("");
            appendRecord(store, recordText.getBytes());
          }
          break;
        case 12:
          // An empty map skips the write and leaves any stored ids in place.
          if (!App.selectedUids.isEmpty()) {
            deleteStore("CLCT_SELECTED_UIDS");
            store = RecordStore.openRecordStore("CLCT_SELECTED_UIDS", true);
            Enumeration keys = App.selectedUids.keys();
            while (keys.hasMoreElements()) {
              String key = (String) keys.nextElement();
              String val = (String) App.selectedUids.get(key);
              // Key and value are joined by ###, and step 13 splits at the first ###: a###b gives
              // uid a and name b.
              recordText = key + "###" + val;

              baos = new ByteArrayOutputStream();
              dos = new DataOutputStream(baos);

              dos.writeUTF(recordText);

              appendRecord(store, baos.toByteArray());

              dos.close();
              baos.close();
            }
          } 
          break;
        case 13:
          store = RecordStore.openRecordStore("CLCT_SELECTED_UIDS", false);
          RecordEnumeration uidRecords = store.enumerateRecords(null, null, false);
          while (uidRecords.hasNextElement()) {
            int recId = uidRecords.nextRecordId();
            byte[] data = readRecord(store, recId);
             if (data == null) {
              continue;
            }


            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            recordText = dis.readUTF();
            int idx = recordText.indexOf("###");
            String uid = recordText.substring(0, idx);
            String name = recordText.substring(idx + 3);

            // Loaded ids are added to App.selectedUids without clearing it first.
            App.selectedUids.put(uid, name);

            dis.close();
            bais.close();
          }
          break;
      } // end switch
    } catch (Exception e) {
      // Only steps 2 and 7 recover from a failure; every other step stops where the exception was
      // thrown.
      switch (step) {
        case 2:
          App.resetFamily(); // if this one didn't work
          break;
        case 7:
          // Settings that failed to parse clear serverUrl, and credentials are still loaded.
          App.serverUrl = "";
          recordStep(9);
          break;
      }
    } finally {
      closeStore(store);
    }
  }
}
