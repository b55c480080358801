/*
 * Builds a form screen from a FormPopup definition and sends what the user enters. build() turns
 * each definition item into widgets according to its kind, in definition order, and records which
 * widget gets focus first. A command or a selected element leads through onCommand or onSelected
 * to sendFormData. sendFormData walks the definition items again, in the same order, and steps a
 * cursor over the page's widgets to read each value, joining the values with replaceToken and the
 * form's field separator. The result goes to submitter when one is set; otherwise dispatchPayload
 * sends it by SMS, by HTTP POST, or as a link action. Camera and gallery callbacks keep an encoded
 * image for sending and insert a preview; onResponse swaps loaded remote images in and handles
 * submit replies.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FormPage extends BaseForm implements ActionListener,
		RequestListener, ResponseListener, ImageReceiver {

	/**
	 * The form description: its items decide the widgets in build() and the values read in
	 * sendFormData, and its fields become the page's commands.
	 */
	private FormPopup definition;

	/**
	 * The field whose command was chosen last. sendFormData and dispatchPayload read its type,
	 * action, url, body and token. onCommand sets it, and onSelected falls back to the first field
	 * when it is still null.
	 */
	private FormField currentField;
	/**
	 * Captured from AppRunner.home in the constructor and shown whenever the page is left or a
	 * send starts.
	 */
	private BaseCanvas homeScreen;

	/**
	 * onCommand recognises this by identity, not by label, so build() may relabel it and it still
	 * leads home.
	 */
	private final Command2 homeAction = new Command2(App.strings[7], null, null,
			4, 1);
	/**
	 * Added to the error alerts of the camera and gallery callbacks. onCommand shows this page
	 * again for it; it differs from homeAction only by identity.
	 */
	private final Command2 retryAction = new Command2(App.strings[7], null, null,
			4, 1);
	/**
	 * Put on the progress dialog of an HTTP send; onCommand treats it like homeAction and shows
	 * the home screen.
	 */
	private final Command2 hideAction = new Command2(App.strings[93], null,
			null, 4, 1);
	/**
	 * When non-null, both sendFormData and onSelected hand a URL and body to it instead of calling
	 * dispatchPayload.
	 */
	public Submitter submitter;
	/**
	 * Text or caption of the focused element when a send starts; kind-6 items send the value of
	 * the choice whose label equals it.
	 */
	private String selectedLabel;
	private TextField textInput;
	/**
	 * Set by the camera and gallery callbacks. A kind-9 item in sendFormData sends it and then
	 * clears it to null.
	 */
	public String imageEncoded = null;
	private LabelItem captureLabel;
	private LabelItem galleryLabel;
	/**
	 * The last captured or picked image. showCapturedImage inserts it, and a kind-10 item in a
	 * rebuilt page shows its picture again.
	 */
	private ImageItem previewImage = null;
	/** The URL of each remote image (kind 7) on the page, by its ImageItem. */
	private Hashtable remoteImages = new Hashtable();
	/**
	 * Page slot of the preview image, or -1 before the first preview. It is static, so every
	 * FormPage shares it; build() resets it to -1.
	 */
	public static int imageIndex = -1;
	/**
	 * Page index of the capture label, or -1 when the device did not get one.
	 */
	private int captureIndex = -1;
	public CameraCapture cameraCapture = null;
	/**
	 * Set by sendFormData when an image goes into the payload; the HTTP branch of dispatchPayload
	 * then marks the request as multipart/form-data.
	 */
	private boolean multipartUpload;
	/**
	 * Page index that build() scrolls to. focusSet makes sure only the first focusable widget sets
	 * it.
	 */
	public int initialFocus = 0;
	public boolean focusSet = false;

	/**
	 * Keeps the definition and the home screen; no widgets exist until build() is called.
	 */
	public FormPage(FormPopup definition) {
		super(definition.title);
		this.definition = definition;
		// Marks the definition as shown as soon as a page is made for it.
		this.definition.shown = true;
		homeScreen = AppRunner.home;
		initialFocus = 0;
		focusSet = false;

	}

	/**
	 * Rebuilds the whole page. Widgets are added in definition order, and sendFormData depends on
	 * that order because it finds each item's widget by stepping to the next widget of the
	 * expected class. For example, a header followed by a kind-3 item gives spacer 0, header text
	 * 1, spacer 2, text field 3 and spacer 4, so initialFocus becomes 3.
	 */
	public final void build() {
		imageIndex = -1;
		// The form's own separators join the data it sends.
		ChoiceItem.fieldSeparator = definition.delimitItem;
		ChoiceItem.valueSeparator = definition.delimitOption;
		ScrollSpacer spacer;
		Element element;
		ImageItem img;
		Item item = null;
		ChoiceItem choiceItem;
		BaseCanvas canvas = null;
		// The content is cleared before anything is added, so calling build() again does not
		// duplicate widgets.
		reset();
		clearContent();
		imageReceiver = this;
		if (null != definition.headerText) {
			spacer = new ScrollSpacer(2);
			addItem(spacer);
			element = new TextBlock(definition.headerText,
					Theme.normalItemStyle, false);
			addItem(element);
		}
		for (int i = 0; i < definition.items.size(); i++) {
			item = (Item) definition.items.elementAt(i);
			switch (item.type) {
			case 1: // single choice
				if (item.dropDown) {
					// Only the first selected choice counts. With choices A, B (selected) and C,
					// selectedVal becomes "B" and selectedIndex becomes 1.
					int idx = -1;
					int selectedIndex = 0;
					String selectedVal = "";
					for (int j = 0; j < item.choices.size(); j++) {
						Choice choice = (Choice) item.choices.elementAt(j);
						idx++;
						if (choice.selected) {
							selectedVal = choice.label;
							selectedIndex = idx;
							break;
						}
					}
					// An empty selected label also resets selectedIndex to 0. When nothing is
					// selected, selectedVal stays "" and the first entry is shown.
					if (selectedVal.equals(""))
						selectedIndex = 0;
					// A choice-mode text field shows the selected label. A unicode editor takes
					// its length limit from the maxInput setting; otherwise that limit is 0.
					textInput = new TextField(item.label, selectedVal,
							50,
							App.parseConstraints(item.constraintName),
							5,
							1,
							item.unicodeEditor ? 1 : 0,
							item.unicodeEditor ? StringUtil
									.parseInt(App.settings.maxInput) : 0);
					textInput.choiceMode = true;

					for (int j = 0; j < item.choices.size(); j++) {
						Choice choice = (Choice) item.choices.elementAt(j);
						textInput.addChoice(choice.label);

					}

					addItem(textInput);
					if (!focusSet) {
						focusSet = true;
						// The field just added is the last page item, so its index is size() - 1.
						initialFocus = FormPage.super.items.size() - 1;
					}
					textInput.setSelectedIndex(selectedIndex);
				} else {
					addItem(new TextBlock(item.label, Theme.normalItemStyle, false));
					choiceItem = new ChoiceItem("", 1,
							this);
					addChoices(choiceItem, item);
				}
				break;
			case 2: // multiple choice
				if (item.dropDown) {

					StringBuffer sb = new StringBuffer("");

					ChoiceItem multi = new ChoiceItem("",
							2, this);

					for (int j = 0; j < item.choices.size(); j++) {
						Choice choice = (Choice) item.choices.elementAt(j);

						// A choice whose value equals this marker string becomes the ChoiceItem's
						// exclusiveIndex; addChoices applies the same rule.
						if (choice.value.equals("eternoexclv")) {
							multi.exclusiveIndex = j;
						}
						multi.add(choice.label, null);
						if (choice.selected) {
							multi.setSelected(j);
							sb.append(choice.label);
							sb.append(",");

						}
					}
					if (!sb.toString().equals("")) {
						sb.deleteCharAt(sb.length()
								- ChoiceItem.valueSeparator.length());
					}
					// The field starts with the labels of the selected choices, joined by commas,
					// and keeps the ChoiceItem so that sendFormData can read the selections back
					// through field.choices.
					textInput = new TextField(item.label, sb.toString(),
							50,
							App.parseConstraints(item.constraintName),
							5,
							1,
							item.unicodeEditor ? 1 : 0,
							item.unicodeEditor ? StringUtil
									.parseInt(App.settings.maxInput) : 0);
					textInput.attachChoices(multi);
					textInput.separator = ",";
					addItem(textInput);
					if (!focusSet) {
						focusSet = true;
						initialFocus = FormPage.super.items.size() - 1;
					}

				} else {
					addItem(new TextBlock(item.label, Theme.normalItemStyle, false));
					choiceItem = new ChoiceItem("", 2,
							this);
					addChoices(choiceItem, item);
				}

				break;
			case 3: // text input

				// A null token becomes a single space, so replaceToken in sendFormData then puts
				// the value in place of every space in the item's template.
				if (item.token == null)
					item.token = " ";
					// The hint, when present, is the starting text. sendFormData also uses the
					// presence of a hint to let an empty required field pass.
					textInput = new TextField(
							item.label,
							(item.hint != null) ? item.hint : "",
							1000,
							App.parseConstraints(item.constraintName),
							3,
							1,
							item.unicodeEditor ? 1 : 0,
							item.unicodeEditor ? StringUtil
									.parseInt(App.settings.maxInput) : 0);
				// The spacer after the field and the optional submit label follow it, so the label
				// sits two elements after the field; onSelected uses that gap to find the field.
				spacer = new ScrollSpacer(5);
				addItem(spacer);
				addItem(textInput);
				if (!focusSet) {
					focusSet = true;
					initialFocus = FormPage.super.items.size() - 1;
				}
				spacer = new ScrollSpacer(5);
				addItem(spacer);
				if (item.content != null) {
					// Ties the submit label to this item. onSelected() finds the item again by
					// comparing LabelItem.index with this value.
					item.index = i;
					LabelItem submitLabel = new LabelItem(item.content.name + "",
							"", 3,
							10, 1, 0);
					submitLabel.index = item.index;
					addItem(submitLabel);
				}
				break;
			// A kind-4 item builds a dialog canvas. It is shown instead of the page only when this
			// item is the last one in the definition.
			case 4: // text area shown in its own dialog
				if (definition.fields.size() > 0) {
					FormField firstField = (FormField) definition.fields
							.elementAt(0);
					// Relabels the shared homeAction with the first field's name. onCommand() still
					// treats it as homeAction by identity.
					homeAction.label = firstField.name;
				}
				canvas = new Alert2(null, item.label, 1);
				canvas.addCommand(homeAction);
				break;
			// The dialog is shown at once, and whatever screen is current afterwards becomes the
			// canvas that is shown if this item is last.
			case 5: // message
				App.showDialog(null, item.label, 2, null,
						null, null, null, false, false);
				canvas = AppRunner.currentScreen;
				break;
			case 6: // selectable labels or images
				// In image mode each choice becomes a selectable ImageItem whose caption is the
				// choice label. The image is looked up by imageKey and falls back to the "default"
				// image.
				if (definition.imageMode) {
					element = new TextBlock(item.label, Theme.normalItemStyle,
							false);
					addItem(element);
					spacer = new ScrollSpacer(3);
					addItem(spacer);
					for (int k = 0; k < item.choices.size(); k++) {
						Choice choice = (Choice) item.choices.elementAt(k);
						String label = choice.label;

						if (!focusSet) {
							focusSet = true;
							// size() is read before the image is added, so the index points at the
							// ImageItem and not at a spacer.
							initialFocus = FormPage.super.items.size();
						}

						Image downImage = null;
						if (choice.imageKey != null) {
							downImage = (Image) AppRunner.images.get(choice.imageKey);
						}
						if (downImage == null) {
							downImage = (Image) AppRunner.images.get("default");
						}
						img = new ImageItem(downImage, true, label,
								ImageItem.LAYOUT_LIST, false, label);
						addItem(img);
						spacer = new ScrollSpacer(7);
						addItem(spacer);
					}
				} else {
					// Otherwise each choice is a highlighted TextBlock. Selecting one leads to
					// onSelected, which submits only when the form has exactly one "pos" field.
					element = new TextBlock(item.label, Theme.normalItemStyle,
							false);
					addItem(element);
					for (int k = 0; k < item.choices.size(); k++) {
						Choice choice = (Choice) item.choices.elementAt(k);
						element = new TextBlock(choice.label,
								TextBlock.highlightColor, true);
						addItem(element);
						if (!focusSet) {
							focusSet = true;
							initialFocus = FormPage.super.items.size() - 1;
						}

						spacer = new ScrollSpacer(1);
						addItem(spacer);
					}
					spacer = new ScrollSpacer(3);
					addItem(spacer);
				}

				break;

			case 7: { // remote image
				// A cached image is used directly. Otherwise the loading picture is shown and a
				// type-0 GET request is queued; onResponse later swaps the loaded image into every
				// ImageItem kept in remoteImages under that URL.
				Image downImage = null;
				downImage = (Image) Loader.loadCached(0, item.url, false);
				if (downImage == null) {
					downImage = (Image) AppRunner.images.get("loadimg");
					HttpRequest request = new HttpRequest(0, item.url,
							"GET", null,
							1, this, false);
					NetworkLoader.getInstance().enqueue(request);
				}
				spacer = new ScrollSpacer(5);
				addItem(spacer);
				img = new ImageItem(downImage, false, null, ImageItem.LAYOUT_CENTER,
						false, null);
				remoteImages.put(img, item.url);
				addItem(img);
				spacer = new ScrollSpacer(5);
				addItem(spacer);

				break;
			}
			case 8: // heading
				if (item.label != null) {
					spacer = new ScrollSpacer(3);
					addItem(spacer);
					element = new TextBlock(item.label, Theme.normalItemStyle,
							false);
					addItem(element);
				}
				break;

			case 9: // image capture and gallery selection
				// The capture label is added only when supports.video.capture is "true". On
				// platform 3, a platform string containing that model name leaves the switch
				// before either label is added. Any exception is printed, and the labels added so
				// far stay.
				try {
					String hasVideoCapture = System
							.getProperty("supports.video.capture");
					if (KeyCodes.platform == 3) {
						String platform = System
								.getProperty("microedition.platform");
						if (null != platform
								&& platform.indexOf("S5233W") != -1) {
							break;
						}
					}
					if (null != hasVideoCapture
							&& hasVideoCapture.equals("true")) {
						spacer = new ScrollSpacer(5);
						addItem(spacer);
						String lbl = null != item.label ? item.label : "capture";
						captureLabel = new LabelItem(lbl, "",
								3,
								15, 0, 0);
						addItem(captureLabel);
						if (!focusSet) {
							focusSet = true;
							// set focus to this field
							initialFocus = FormPage.super.items.size() - 1;
						}
						// The position of the capture label, kept so that showCapturedImage can
						// put the preview in the slot just above it.
						captureIndex = FormPage.super.items.size() - 1;
						spacer = new ScrollSpacer(5);
						addItem(spacer);
					}

					galleryLabel = new LabelItem("Select Image from Gallery :",
							"", 3,
							15, 0, 0);
					addItem(galleryLabel);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 10: // preview of the chosen image
				// This shows the preview only after build() runs again with an image already
				// picked; on a first build previewImage is null and nothing is added.
				if (previewImage != null) {
					Image previewImg = previewImage.image;
					spacer = new ScrollSpacer(5);
					addItem(spacer);
					addItem(new ImageItem(previewImg, false,
							null, ImageItem.LAYOUT_CENTER, false,
							null));
					spacer = new ScrollSpacer(5);
					addItem(spacer);
				}
				break;
			default:
				break;
			}

		}

		// The name of the first "pos" field becomes a label at the end of the page. onSelected
		// matches label text against field names, so selecting the label fires that command.
		if (definition.hasPosition) {
			String posLabel = null;
			for (int i = 0; i < definition.fields.size(); i++) {
				FormField field = (FormField) definition.fields
						.elementAt(i);
				if (field.type.equals("pos")) {
					posLabel = field.name;
					break;
				}
			}
			if (posLabel != null) {
				addItem(new ScrollSpacer(10));
				LabelItem label = new LabelItem(posLabel, "",
						3, 15, 1, 0);
				addItem(label);
			}
		}
		BaseCanvas pageCanvas;
		// Only the last item's kind decides whether the page itself or the dialog canvas built for
		// a kind-4 or kind-5 item is shown; a form without items shows the page.
		if (null == item || item.type != 4
				&& item.type != 5) {
			// Commands are attached only when the page itself is shown; the dialog canvas of a
			// kind-4 item carries only homeAction.
			attachActions(this);
			scrollTo(initialFocus);
			AppRunner.getInstance().show(this);
			pageCanvas = this;
		} else {
			definition.shown = true;
			AppRunner.getInstance().show(canvas);
			pageCanvas = canvas;
		}
		// Both the page and the dialog canvas report their commands to this page.
		pageCanvas.listener = this;
	}

	/**
	 * Handles two kinds of request. Types 0 and 5 are image loads: the cache entry is replaced and
	 * the matching images are updated. Type 2 is a submit reply: on "Success" the definition is
	 * opened again through Navigator, and a persistent form also sets reloadNeeded. Any other
	 * reply, or a request that did not complete, shows an error dialog that returns home.
	 */
	public final void onResponse(HttpRequest request) {
		if (request.completed) {
			MainPage answer;
			switch (request.type) {
			case 0:
			case 5: {
				Loader.remove(0, request.url);
				Loader.store(0, new CacheEntry(request.url,
						request.response, request.expiry));

				// The loaded image takes the place of the loading picture in the remote images of
				// this URL, so what the user has typed or chosen stays.
				Image loaded = (Image) Loader.loadCached(0, request.url, false);
				for (int i = 0; loaded != null && i < items.size(); i++) {
					if (request.url.equals(remoteImages.get(itemAt(i)))) {
						((ImageItem) itemAt(i)).image = loaded;
						itemAt(i).layout();
					}
				}
				// The layout is recomputed from the top because the loaded images can differ in
				// size from the loading picture.
				place(0);
				refresh();
				break;
			}
			case 2:
				answer = AdConfigParser.parseMainPage(request.response);
				if (answer != null && "Success".equals(answer.status)) {
					if (null != definition && definition.persistent) {
						App.reloadNeeded = true;
					}
					Navigator.reset();
					Navigator.open(definition);
				} else {
					App.showDialog(null, App.strings[83],
							2, null, null, null, AppRunner.home,
							false, false);
				}
				break;
			default:
				break;
			}
		} else {
			App.showDialog(null, App.strings[83],
					2, null, null, null, AppRunner.home, false,
					false);
		}
	}

	/**
	 * Any command first clears the gallery state and, for a persistent form, sets pendingSave. A
	 * field command is found by comparing labels with field names, and each field with a matching
	 * name sets currentField and sends, so two fields that share a name send twice.
	 */
	public final void onCommand(Command2 action) {
		PhotoPicker.galleryLoaded = false;
		PhotoPicker.imagePaths.removeAllElements();
		if (definition.persistent) {
			App.pendingSave = true;
		}
		if (action == homeAction || action == hideAction) {
			AppRunner.getInstance().show(homeScreen);
		} else if (action == retryAction) {
			AppRunner.getInstance().show(this);
		} else {
	 		for (int i = 0; i < definition.fields.size(); i++) {
				FormField field = (FormField) definition.fields.elementAt(i);
				if (action.label.equals(field.name)) {
					currentField = field;
					definition.shown = true;
					sendFormData();
				}
			}
		}

	}

	/**
	 * Turns each field into a command, with type 4 for "pos" fields and 3 for the rest.
	 */
	private void attachActions(BaseCanvas canvas) {
		for (int i = 0; i < definition.fields.size(); i++) {
			FormField field = (FormField) definition.fields.elementAt(i);
			Command2 cmd = new Command2(field.name, null, null,
					field.type.equals("pos") ? 4
							: 3, 1);
			canvas.addCommand(cmd);
		}
		// A form without a second command is left by homeAction on the free softkey.
		if (definition.fields.size() < 2) canvas.addCommand(homeAction);

		canvas.listener = this;

	}

	/**
	 * Adds every choice to choiceItem, marks the preselected ones, and puts the item on the page.
	 */
	private void addChoices(ChoiceItem choiceItem, Item item) {
		for (int j = 0; j < item.choices.size(); j++) {
			Choice choice = (Choice) item.choices.elementAt(j);
			if (choice.value.equals("eternoexclv")) {
				choiceItem.exclusiveIndex = j;
			}
			choiceItem.add(choice.label, null);
			if (choice.selected) {
				choiceItem.setSelected(j);
			}
		}
		addItem(choiceItem);
	}

	/**
	 * Reads the focused element first, because the same call may be reached from onSelected. Only
	 * a "pos" field with an action reads the widgets. Every check that fails shows a dialog and
	 * returns with nothing sent.
	 */
	private void sendFormData() {

		Element element;
		TextField field = null;
		ChoiceItem choiceItem = null;
		Item item;
		StringBuffer data = new StringBuffer("");
		if (super.focusIndex>=0){
			element = itemAt(super.focusIndex);	  
			if(element instanceof TextBlock){
				selectedLabel = ((TextBlock) element).text;
			}else if(element instanceof ImageItem){
				selectedLabel = ((ImageItem) element).caption;
			}
		}
		// position of the last visited element on screen
		int cursor = -1;
		String val = null;
		String strval = null;
		int selectedPosChoice = -1;
		this.multipartUpload = false;
		if (currentField.type.equals("pos")&& currentField.action != null) {
			for (int i = 0; i < definition.items.size(); i++) {
				item = (Item) definition.items.elementAt(i);
				switch (item.type) {
				case 1: {
					if (item.dropDown) {
						do
							cursor++;
						while (!(itemAt(cursor) instanceof TextField));
						field = ((TextField) itemAt(cursor));
						selectedPosChoice = field.getSelectedIndex();
						if (selectedPosChoice == -1) {
							App.showDialog(null, App.strings[80],
									2, null, null, null, null,
									false, false);
							return;
						}
					} else {
						boolean anySelected = false;
						do
							cursor++;
						while (!(itemAt(cursor) instanceof ChoiceItem));
						choiceItem = ((ChoiceItem) itemAt(cursor));
						for (int j = 0; j < choiceItem.size(); j++) {
							if (choiceItem.isSelected(j)) {
								anySelected = true;
								break;
							}
						}
						if (anySelected == false) {
							App.showDialog(null, App.strings[80],
									2, null, null, null, null,
									false, false);
							return;
						}
						selectedPosChoice = ((ChoiceItem) itemAt(cursor))
								.getSelectedIndex();
					}
					// The value sent is the value of the selected choice, not its label, and it is
					// put into the item's template in place of its token.
					val = ((Choice) item.choices
							.elementAt(selectedPosChoice)).value;
					data.append(replaceToken(item.template, item.token, val));
					data.append(ChoiceItem.fieldSeparator);
					break;
				}
				case 2: {
					boolean anySelected = false;
					ChoiceItem multi;
					if (item.dropDown) {
						do
							cursor++;
						while (!(itemAt(cursor) instanceof TextField));
						field = ((TextField) itemAt(cursor));
						multi = field.choices;
					} else {
						do
							cursor++;
						while (!(itemAt(cursor) instanceof ChoiceItem));
						multi = (ChoiceItem) itemAt(cursor);
					}
					// selections holds one string per choice in choice order; "1" marks a selected
					// choice, whose value joins the others with valueSeparator.
					Vector selections = multi.selections;
					for (int j = 0; j < multi.size(); j++) {
						if (multi.isSelected(j)) {
							anySelected = true;
							break;
						}
					}
					if (anySelected == false) {
						App.showDialog(null, App.strings[80],
								2, null, null, null, null,
								false, false);
						return;
					}
					int mval;
					StringBuffer multiBuffer = new StringBuffer("");

					for (int l = 0; l < selections.size(); l++) {
						mval = Integer.parseInt((String) selections
								.elementAt(l));
						if (mval == 1) {

							multiBuffer.append(((Choice) item.choices
									.elementAt(l)).value);
							multiBuffer
									.append(ChoiceItem.valueSeparator);
						}
					}
					multiBuffer
							.deleteCharAt(multiBuffer.length()
									- ChoiceItem.valueSeparator
											.length());
					data.append(replaceToken(item.template, item.token,
							multiBuffer.toString()));
					data.append(ChoiceItem.fieldSeparator);
					break;
				}
				case 3: {
					// text fields with their own submit label are sent separately; the cursor still
					// steps over their field
					do
						cursor++;
					while (!(itemAt(cursor) instanceof TextField));
					// The cursor still steps over the field first, so the items after it stay
					// aligned with their widgets.
					if (item.content != null) {
						break;
					}
					TextField inputField = (TextField) itemAt(cursor);
					val = inputField.getValue();

					if (definition.requireFields
							&& (null == val || val.length() == 0)
							&& null == item.hint) {
						App
								.showDialog(
										null,
										"Please fill up the empty fields !!!",
										2, null,
										null, null, null, false,
										false);
						return;
					}
					// An empty value is sent as a single space; replaceToken would leave the token
					// in place for an empty string.
					strval = null != val && val.length() != 0 ? val : " ";
					data.append(replaceToken(item.template, item.token,
							strval));
					data.append(ChoiceItem.fieldSeparator);
					break;
				}
				case 4:
					// The chosen field's body is appended as it is, with no substitution.
					data.append(currentField.body);
					data.append(ChoiceItem.fieldSeparator);
					break;
				case 6: {
					boolean matched = false;
					for (int j = 0; j < item.choices.size(); j++) {
						Choice choice = (Choice) item.choices.elementAt(j);
						if (choice.label.equals(selectedLabel)) {
							strval = ((Choice) item.choices.elementAt(j))
									.value;
							data.append(replaceToken(item.template, item.token,
									strval));
							data.append(ChoiceItem.fieldSeparator);
							matched = true;
							break;
						}
					}
					if (matched == false) {
						App.showDialog(null, App.strings[80],
								2, null, null, null, null,
								false, false);
						return;
					}
					break;
				}
				case 9: {
					String template = item.template;
					if (null == imageEncoded) {
						break;
					}
					strval = null != imageEncoded ? imageEncoded : "";
					data.append(replaceToken(template, item.token, strval));
					data.append(ChoiceItem.fieldSeparator);
					// Cleared to null so the same image is not sent again; the next send skips
					// this item.
					this.multipartUpload = true;//we need to send this data as multipart only
					imageEncoded = null;
					break;
				}
				default:
					break;
				}
			}
			// Drops the final separator. With "&" as the separator, "a=1&b=2&" becomes "a=1&b=2".
			String msg = data.toString();
			if (msg.endsWith(ChoiceItem.fieldSeparator)) {
				msg = msg.substring(0, msg.length()
						- ChoiceItem.fieldSeparator.length());			
			}	
			if (submitter != null) {
				// For GET the joined message replaces the token in the URL; for other methods it
				// replaces the token in the body.
				if (null != currentField.method
						&& currentField.method.equals("GET")) {
					submitter.submit(replaceToken(currentField.url,
							currentField.token, msg), null);
				} else {
					submitter.submit(currentField.url, replaceToken(currentField.body,currentField.token, msg));
				}
			} else {
				String body = replaceToken(currentField.body, currentField.token, msg);
				dispatchPayload(body);
			}
			return;
		} else if (currentField.action != null) {
			dispatchPayload(data.append(currentField.body).toString());
		} else {
			Navigator.open(definition);
			AppRunner.getInstance().show(homeScreen);
		}
	}

	/**
	 * The field's action decides the route. "sendSMS" sends on a new thread, with this page
	 * receiving the result. "http" posts a type-2 request that onResponse handles. Any other
	 * action goes to LinkHandler.
	 */
	private void dispatchPayload(String payload) {
		if (currentField.action.equals("sendSMS")) {
			AppRunner.getInstance().show(homeScreen);
			SmsSender sender = new SmsSender(currentField.url, payload, true, this, null);
			new Thread(sender).start();
		} else if (currentField.action.equals("http")) {
			// A relative URL is prefixed with the server URL and written back into the field, so
			// later sends reuse the full URL without a second prefix.
			if (!currentField.url.startsWith("http")) {
				currentField.url = App.serverUrl
						+ currentField.url;
			}

				AppRunner.getInstance().show(homeScreen);				
				
				App
						.showDialog(
								null,
								null == currentField.progressText ? "Posting data, please wait..."
										: currentField.progressText,
								1, hideAction, null, this,
								null, false, false);
				
				HttpRequest request = new HttpRequest(2,
						currentField.url, "POST", payload,
						1, this, true);
				if(multipartUpload){
					request.requestContentType = "multipart/form-data";
				}
				NetworkLoader.getInstance().enqueue(request);
			

		} else {
			LinkHandler.dispatchAction(currentField.action);
		}
	}

	/**
	 * On success the definition is opened again and the field's confirmText is shown with
	 * homeAction; otherwise an error dialog leads back to the home screen.
	 */
	public final void onConfirm(boolean sent) {
		if (sent) {

			Navigator.open(definition);
			App.showDialog(null, currentField.confirmText,
					1, null, homeAction, this, null, false,
					false);
		} else {

			App.showDialog(null, App.strings[82],
					2, null, null, this, homeScreen, false,
					false);
		}

	}

	/**
	 * Replaces each occurrence of token in s, left to right and without overlap. For example,
	 * "id=#&n=#" with token "#" and replace "5" gives "id=5&n=5". A null or empty token or
	 * replacement returns s unchanged; otherwise s must not be null.
	 */
	public static String replaceToken(String s, String token, String replace) {
		if (token == null || token.equals("")) {
			return s;
		}
		if (replace == null || replace.equals("")) {
			return s;
		}

		StringBuffer out = new StringBuffer();

		int start = 0;
		while (true) {
			int pos = s.indexOf(token, start);
			if (pos >= 0) {				
				out.append(s.substring(start, pos));
				out.append(replace);
				start = pos + token.length();
			} else {
				out.append(s.substring(start));
				break;
			}
		}
		return out.toString();
	}

	public final void onError(Exception e,HttpRequest request) {
		App.handleError(e,request);
	}

	/**
	 * A TextBlock or a selectable image submits only when exactly one "pos" field exists, by
	 * firing a command named after it. For a label, the order of checks is: a field name, then the
	 * gallery label, then the capture label, and only then a text item's own submit label.
	 */
	public final void onSelected(Element item) {
		if (item instanceof TextBlock
				|| (item instanceof ImageItem && ((ImageItem) item).selectable)) {
			// submit directly when the form has a single position action
			int posCount = 0;
			int firstPos = -1;
			for (int i = 0; i < definition.fields.size(); i++) {
				FormField field = (FormField) definition.fields.elementAt(i);
				if (field.type.equals("pos")) {
					posCount++;
					if (firstPos == -1) {
						firstPos = i;
					}
				}
			}
			if (posCount == 1) {
				FormField field = (FormField) definition.fields
						.elementAt(firstPos);
				Command2 cmd = new Command2(field.name, null, null,
						4, 1);
				onCommand(cmd);
			}
		} else if (item instanceof LabelItem) {
			Item formItem = null;
			LabelItem label = (LabelItem) item;

			// This matches the position label that build() adds, so selecting it acts like
			// choosing that field's command.
			for (int i = 0; i < definition.fields.size(); i++) {
				FormField field = (FormField) definition.fields.elementAt(i);
				if (field.name.equals(label.getText())) {
					Command2 cmd = new Command2(field.name, null, null,
							4, 1);
					onCommand(cmd);
					return;
				}
			}

			if (label == this.galleryLabel) {
				PhotoPicker picker = new PhotoPicker();
				picker.callback = this;
				// An exception from initialize is ignored, and the page stays as it is.
				try {
					picker.initialize();
				} catch (Exception e) {
				}
				return;
			}

			if (label == this.captureLabel) {
				cameraCapture = new CameraCapture();
				cameraCapture.listener = this;
				cameraCapture.start();
				return;
			}

			// The submit label carries the index of its kind-3 item; the item's content gives the
			// template, token, target and method used for this single value.
			String value = "";
			StringBuffer payload = new StringBuffer("");
			for (int i = 0; i < definition.items.size(); i++) {
				formItem = (Item) definition.items.elementAt(i);
				// Only kind-3 items with content have their index set in build(), so this pairs
				// the label with its text item, which build() placed two elements above the label.
				if (formItem.type == 3
						&& formItem.index == label.index) {
					TextField text = ((TextField) itemAt(items.indexOf(label) - 2));
					value = text.getValue();
					String template = formItem.content.template;
					String key = formItem.content.token;
					payload.append(replaceToken(template, key, value));
					break;
				}
			}
			if (submitter != null) {
				if ("GET".equals(formItem.content.method)) {
					value = replaceToken(formItem.content.target,
							formItem.content.token, payload.toString());
					submitter.submit(value, null);
				} else {
					submitter.submit(formItem.content.target, replaceToken(
							formItem.content.template, formItem.content.token, payload
									.toString()));
				}

			} else {
				// Sent the way of the command chosen last, or of the form's first command.
				if (currentField == null) currentField = (FormField) definition.fields.elementAt(0);
				dispatchPayload(replaceToken(formItem.content.template,
						formItem.content.token, payload.toString()));
			}

		}
	}

	public final Image getImage(String url) {
		return null;
	}

	/**
	 * A null image returns to the page without changing imageEncoded or the preview. On success
	 * the image is encoded for sending and its preview is inserted. An exception during encoding
	 * or decoding is ignored, and the page is shown again either way.
	 */
	public final synchronized void onImageCaptured(byte[] data, boolean showError,
			String message) {

		if (cameraCapture != null) {
			cameraCapture = null;
		}
		// A null image with showError true shows message, or a default text, with a
		// retry command. With showError false the form is just shown again.
		if (data == null) {

			AppRunner.getInstance().show(this);
			if (showError) {
				BaseCanvas alert = null;
				String errorMsg = null != message ? message
						: "Unable to capture image.!!!";
				alert = new Alert2(null, errorMsg, 1);
				alert.addCommand(retryAction);
				alert.listener = this;
				AppRunner.getInstance().show(alert);
			}
			this.restore();
			return;
		}
		try {
			imageEncoded = Encoder.encode(data);
			Image previewImg = Image.createImage(data, 0, data.length);
			previewImage = new ImageItem(previewImg, false, null,
					ImageItem.LAYOUT_CENTER, false, null);
			showCapturedImage();
		} catch (Exception e) {

		}

		AppRunner.getInstance().show(this);
		this.restore();
	}

	/**
	 * Exceptions from removing or inserting are ignored, so a failed insert leaves the page
	 * without a preview.
	 */
	private void showCapturedImage() {
		try {
			if (imageIndex != -1) {
				removeImage(imageIndex);// remove image

			} else {
				// On the first preview the image goes in at the slot just before the capture
				// label, or without one just before the gallery label. Later previews remove the
				// old image at that slot and reuse it, so only one preview is ever present.
				imageIndex = captureIndex != -1 ? captureIndex - 1 : items.indexOf(galleryLabel);
			}
			insertItem(previewImage, imageIndex);
		} catch (Exception e) {
		}

	}

	/**
	 * Works like onImageCaptured but shows a waiting screen while the picked image is encoded and
	 * scaled. The preview is scaled to half the canvas width; on a 240-pixel canvas it is 120
	 * pixels wide.
	 */
	public final synchronized void onGalleryImage(byte[] data, boolean showError, String message) {

		if (data == null) {

			AppRunner.getInstance().show(this);
			if (showError) {
				BaseCanvas alert = null;
				String errorMsg = null != message ? message
						: "Unable to accses file images.!!!";
				alert = new Alert2(null, errorMsg, 1);
				alert.addCommand(retryAction);
				alert.listener = this;
				AppRunner.getInstance().show(alert);
			}
			this.restore();
			return;
		}
		try {
			AppRunner.getInstance().show(this);

			BaseForm form = new BaseForm("");
			form.addItem(new TextBlock("Adding your choice....",
					0xff000000, false));
			AppRunner.getInstance().show(form);

			imageEncoded = Encoder.encode(data);
			Image previewImg = Image.createImage(data, 0, data.length);

			int w = AppRunner.getCanvas().getWidth() / 2;

			previewImage = new ImageItem(ImageScaler.scale(previewImg, w, -1), false, null,
					ImageItem.LAYOUT_CENTER, false, null);
			showCapturedImage();

		} catch (Exception e) {
		}

		AppRunner.getInstance().show(this);
		this.restore();
	}

}
