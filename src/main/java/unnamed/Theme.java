/*
 * Holds the app's fixed look as shared Panel, Style, Indicator and Scrollbar objects, plus one int
 * array, which other classes read directly; TextBlock, for one, reads normalItemStyle,
 * selectedItemStyle and scrollbarBar. Many fields are built from fields declared earlier, either
 * inline or through the static builder methods at the bottom. Fields are initialized in textual
 * order. An inline forward reference by simple name does not compile, but a builder that reads a
 * field declared below it compiles and then sees null, failing with NullPointerException.
 */
package unnamed;

/**
 * Every field here is implicitly public, static and final, and none is a compile-time constant, so
 * the first read of any one runs all the initializers at once; an exception from any constructor
 * fails that run with ExceptionInInitializerError, and later reads of the interface fail too.
 */
public interface Theme {
  // UI Panels
  public static final Panel headerPanel = new Panel( 0, 0, 240, 40, 0,
                                                     0, 0xFF722932, 1, 0xFFFAFAFA, true );
  public static final Style titleStyle = new Style( 20, 9, 1,
                                             21, 1,
                                             0xFF000000, 0xFF000000, 200,
                                             20, 4 );
  public static final Indicator loadingIndicator = new Indicator( 0, 0, 240, 40, 
                                                                  0, 0x78, 0x00, 17 );
  
  /**
   * Built by createFooterPanel, which reads headerPanel.height; headerPanel is initialized above,
   * so that read sees a real object. footerBar, further down, copies footerPanel's x and y.
   */
  public static final Panel footerPanel = createFooterPanel();
  
  public static final Style closeButton = new Style(238, 0, 1, 17,
                                              0, 0xFFFFFFFF, 0xFF000000, 240, 
                                              24, 4 );
  
  /**
   * Uses the Panel constructor that takes one more trailing colour argument than headerPanel's.
   * okButton, cancelButton and selectButton read bottomBar.width, so they must stay below it.
   */
  public static final Panel bottomBar = new Panel( 0, 297, 240, 23, 0, 0, 
                                            0xFF722932, 0, 0xFFDCEBF2, true, 0xFFFFFFFF );
  
  public static final Style okButton = new Style( 5, 1, 1,
                                           21, 0,
                                           0xFF000000, 0xFF000000, bottomBar.width,
                                           20, 4 );
  /**
   * Differs from okButton only in its first two arguments, its first colour and its ninth
   * argument, which is 3 here and 20 there.
   */
  public static final Style cancelButton = new Style( 3, 12, 1,
                                           21, 0,
                                           0xFFFFFFFF, 0xFF000000, bottomBar.width,
                                           3, 4 );
  
  /**
   * backButton reads sidePanel.width, so backButton has to follow it.
   */
  public static final Panel sidePanel = new Panel( 1, 297, 120, 138, 0, 1, 
                                            0xff000000, 1, 0xFFFAFAFA, true );

  public static final Panel tabPanel = new Panel( 4, 1, 6, 23, 0, 0, 
                                         0xFF000000, 0, 0xFFDA2C2E, true, 0xFFE87C7C );

  public static final Style menuButton = new Style(6, 1, 1, 21,
                                             0, 0xff000000, 0xFF000000, 230, 
                                             20, 4 );

  public static final Style backButton = new Style( 12, 1, 1,
                                             21, 0,
                                             0xff000000, 0xFF000000, sidePanel.width,
                                             24, 4 );
  
  /**
   * Its thumbHeight is subtracted from 240 in the widths of normalItemStyle, selectedItemStyle and
   * footerButton. It is a separate object from scrollbarBar, which TextBlock's focus highlight
   * reads, so changing one leaves the other as it is.
   */
  public static final Scrollbar scrollbarStyle = new Scrollbar( 2, 6, 0, 0, 
                                                                0xff000000, 0xFFDE2D29, 0 );
  public static final Panel listPanel = new Panel( 0, 63, 240, 234, 0, 0, 
                                            0xFF000000, 0, 0xFFCBD6DE, true );
  
  
  /**
   * Same arguments as okButton except the first colour.
   */
  public static final Style selectButton = new Style( 5, 1, 1, 21, 
                                             0, 0xFFFFFFFF, 0xFF000000, bottomBar.width,
                                             20, 4 );

  /**
   * Same first six arguments as bottomBar, but with footerPanel's colours instead of bottomBar's.
   */
  public static final Panel statusBar = new Panel( 0, 297, 240, 23, 0, 0, 
                                            0xFF000000, 0, 0xFFDA2C2E, true, 0xFFE87C7C );
  /**
   * fullPanel copies contentPanel's borderColor, borderWidth and backgroundColor fields and
   * derives its height from contentPanel.height, so edits here carry over to fullPanel.
   */
  public static final Panel contentPanel = new Panel( 0, 40, 240, 257, 0, 0, 
                                               0xFF000000, 0, 0xFFFAFAFA, true );
  
  /**
   * leftArrow and rightArrow differ only in their first and third arguments.
   */
  public static final Panel leftArrow = new Panel( 2, 0, 52, 0, 8, 0, 
                                           0xFFFF00FF, 1, 0x00FFFFFF, false );

  public static final Panel rightArrow = new Panel( 62, 0, 174, 0, 8, 0, 
                                            0xFFFF00FF, 1, 0x00FFFFFF, false );

  /**
   * TextBlock's colour-only constructor reads this style's mode. A non-zero mode picks
   * selectedItemStyle and zero keeps this one. TextBlock's layout then passes the chosen style's
   * width to the paginator.
   */
  public static final Style normalItemStyle = new Style( 0, 0, 1, 21, 
                                                  0, 0xFF000000, 0xFF000000, 240-scrollbarStyle.thumbHeight-2,
                                                  20, 4 );
  
  /**
   * Starts from exactly the same arguments as normalItemStyle. For TextBlock's choice between the
   * two to matter, one of them has to be changed here.
   */
  public static final Style selectedItemStyle = new Style( 0, 0, 1, 21, 
                                                    0, 0xFF000000, 0xFF000000, 240-scrollbarStyle.thumbHeight-2,
                                                    20, 4 );
  
  /**
   * inputField, inputStyle, searchField and clearButton all read dialogPanel's fields, so it must
   * stay above them.
   */
  public static final Panel dialogPanel = new Panel( 2, 61, 236, 236, 10, 2, 
                                              0xFF000000, 1, 0xFFFAFAFA, true );

  /**
   * Inset into dialogPanel: 5 is added to its x and y and 10 is taken from its width and height,
   * which leaves a margin of 5 on each side.
   */
  public static final Panel inputField = new Panel( dialogPanel.x + 5, dialogPanel.y + 5, dialogPanel.width - 10, 
                                             dialogPanel.height - 10, 10, 0, 
                                             0xFFFF00FF, 3, 0x00FFFFFF, false );

  public static final Style inputStyle = new Style( 5, 5, 1, 21, 
                                             0, 0xFF000000, 0x00FFFACB, dialogPanel.width, 
                                             20, 4 );

  /**
   * Its first argument, 18, is half of the 36 taken off dialogPanel.width.
   */
  public static final Panel searchField = new Panel( 18, 5, dialogPanel.width - 36, 24, 
                                              10, 0, 0xFF807AB4, 1, 0xFF807AB4, false );

  /**
   * createMenuBar reads headerPanel and footerPanel, so both of them
   * must be declared above. Its y is 40 + 23 = 63, the same as listPanel's y.
   */
  public static final Panel menuBar = createMenuBar();

  public static final Style clearButton = new Style(5, 0, 1, 17,
                                              0, 0xFF000000, 0xFFFCF980, dialogPanel.width,
                                              20, 4 );


  /**
   * Same first six arguments as contentPanel. scrollbarBar and settingsScrollbar both read
   * bottomPanel.height, so it has to stay above them.
   */
  public static final Panel bottomPanel = new Panel( 0, 40, 240, 257, 0, 0, 
                                              0xFF000000, 0, 0xFFCBD6DE, true );
  /**
   * Read by the search, tab and title builders and by TextBlock's focus highlight width,
   * so it must stay above all of those fields.
   */
  public static final Scrollbar scrollbarBar = new Scrollbar( 2, 4, 30, 
                                               bottomPanel.height, 0xff000000, 
                                               0xFFDE2D29, 0 );
  public static final Style pageStyle = new Style( 0, 0, 1, 21,
                                               1, 0xFF000000, 0xFFFFFFFF, 235, 
                                               20, 4 );

  public static final Panel infoPanel = new Panel( 10, 212, 220, 28,
                                                   7, 2, 0xFF000000, 1, 0xFFFFFFFF, true );

  /**
   * The width expression 240 - scrollbarBar.thumbHeight - 1 is repeated in createSearchBar,
   * createTabBar and createTitleBar. Changing one copy leaves the others unchanged.
   */
  public static final Panel headerBar = new Panel( 0,
                                                   0,
                                                   240 - scrollbarBar.thumbHeight - 1,
                                                   30,
                                                   0,
                                                   0,
                                                   0xFF000000,
                                                   0,
                                                   0xFF8CABF5,
                                                   true );
  public static final Style pageLabelStyle = new Style(3, 2, 1,
                                                 21, 0,
                                                 0xFF000000, 0xFFFFFFFF, 235, 
                                                 20, 4 );
  /**
   * Both builders read scrollbarBar.thumbHeight. A builder call compiles even when placed above
   * scrollbarBar, but it would then read null and throw, so keep these lines below it.
   */
  public static final Panel searchBar = createSearchBar();
  public static final Panel tabBar = createTabBar();
  /**
   * Its first two arguments are half of tabBar's width and height (the shift right by one halves
   * and rounds down for non-negative values), and its width argument is tabBar.width less 40, so
   * it must follow tabBar.
   */
  public static final Style tabLabelStyle = new Style( tabBar.width >> 1, 
                                                       tabBar.height >> 1, 1, 
                                                       17, 0, 
                                                       0xFF000000, 0xFFFFFFFF, tabBar.width-40, 
                                                       3, 4 );

  /**
   * createTitleBar reads scrollbarBar, so this must stay below scrollbarBar.
   */
  public static final Panel titleBar = createTitleBar();

  // Settings Panel
  public static final Panel settingsPanel = createSettingsPanel();

  /**
   * Takes settingsPanel.y as its second argument, so settingsPanel must be initialized above it.
   */
  public static final Panel settingsTitle = new Panel( 0,
                                                       settingsPanel.y, 
                                                       240,
                                                       19,
                                                       0,
                                                       0,
                                                       0xFF000000,
                                                       0,
                                                       0xFFFFFFFF,
                                                       true );
  public static final Style settingsLabel = new Style( 3, 
                                                       1, 1, 
                                                       17, 0, 
                                                       0xFF000000, 0xFF000000, 240,
                                                       20, 4 );
  public static final Style settingsValue = new Style( 3, 
                                                       1, 1, 
                                                       17, 0, 
                                                       0xFFFFFFFF, 0xFF000000, 240,
                                                       20, 4 );
  
  /**
   * Its second argument is settingsPanel.y plus settingsTitle.height plus a gap of 2, which puts
   * it under the title; both of those fields must be initialized first.
   */
  public static final Panel settingsBody = new Panel( 0,
                                               settingsPanel.y + settingsTitle.height + 2, 
                                               240,
                                               214,
                                               0,
                                               0,
                                               0xFF000000,
                                               0,
                                               0xFFCBD6DE,
                                               true );
  /**
   * Same arguments as scrollbarBar, including bottomPanel.height rather than settingsBody's
   * height, but a separate object; settingsToggle reads this one's thumbHeight.
   */
  public static final Scrollbar settingsScrollbar = new Scrollbar( 2, 4, 30, 
                                               bottomPanel.height, 0xff000000, 
                                               0xFFDE2D29, 0 );
  /**
   * Its width argument is 235 less settingsScrollbar.thumbHeight, so it must stay below
   * settingsScrollbar.
   */
  public static final Panel settingsToggle = new Panel( 3, 1, 235-settingsScrollbar.thumbHeight, 21,
                                              0, 1, 0xFF000000, 
                                              1, 0xFFEEEFF1, true, 0xFFFFFFFF );
  
  public static final Style settingsIcon = new Style( 4, 
                                                       2, 1, 
                                                       17, 0, 
                                                       0xFF535B5D, 0xFFFFFFFF, 225,
                                                       20, 4);

  public static final Indicator iconFrame = new Indicator( 0, 0, 36, 36, 0, 
                                                           0, 0, 6 );

  /**
   * Differs from settingsIcon only in its first colour.
   */
  public static final Style hintStyle = new Style( 4, 
                                                 2, 1, 
                                                 17, 0, 
                                                 0xFF000000, 0xFFFFFFFF, 225,
                                                 20, 4);

  /**
   * Same as hintStyle except that its third and fourth arguments are 0 instead of 1 and 17.
   */
  public static final Style disabledStyle = new Style( 4, 
                                                 2, 0, 
                                                 0, 0, 
                                                 0xFF000000, 0xFFFFFFFF, 225,
                                                 20, 4);
  // drawn over a panel as a frame around an avatar
  public static final Indicator avatarFrame = new Indicator( 0, 0, 34, 34, 
                                                             0, 103, 160, 20 );

  /**
   * Copies footerPanel's x and y and reuses footerPanel's colours. fullPanel reads
   * footerBar.height for both its second and its fourth argument.
   */
  public static final Panel footerBar = new Panel( footerPanel.x,
                                                   footerPanel.y, 
                                                   240,
                                                   23,
                                                   0,
                                                   0,
                                                   0xFF000000,
                                                   0,
                                                   0xFFDA2C2E,
                                                   true,
                                                   0xFFE87C7C );
  
  /**
   * Its first argument is footerBar.x, so it must follow footerBar.
   */
  public static final Style footerLabel = new Style( footerBar.x, 
                                                       1, 1,
                                                       21, 0,
                                                       0xFFFFFFFF, 0xFFFFFFFF, 240,
                                                       0, 0);

  public static final Style footerButton = new Style( 0, 
                                                      0, 1,
                                                      21, 1,
                                                      0xFF000000, 0xFF000000, 240-scrollbarStyle.thumbHeight-2,
                                                      0, 0);
  public static final Indicator spinnerFrame = new Indicator( 0, 0, 0, 0, 
                                                              0, 120, 160, 3 );

  public static final Indicator progressFrame = new Indicator( 0, 0, 0, 0, 
                                                               0, 120, 2, 17 );

  public static final Indicator overlayFrame = new Indicator( 0, 0, 0, 0, 
                                                              0, 120, 318, 33 );

  /**
   * final fixes only the array reference; an element written anywhere changes for every reader.
   */
  public static final int[] fontSizes = new int[]{ 17, 21 };
  
  // set default panel
  public static final Panel fullPanel = new Panel( 0, headerPanel.height + footerBar.height + 1, 240,
                                                   contentPanel.height - footerBar.height, 
                                                   0, 0, contentPanel.borderColor,
                                                   contentPanel.borderWidth, contentPanel.backgroundColor, true );

  /**
   * The paper list fills the screen above bottomBar (0 to 297); FamilyListScreen sets its
   * background.
   */
  public static final Panel listStyle = new Panel( 0, 0, 240, 297, 0, 0,
                                            0xFF000000, 0, 0xFFCBD6DE, true );
  // backgroundColor is the loading indicator's colour while a list is fetched.
  public static final Panel loadingStyle = new Panel( 0, 0, 240, 40, 0, 0,
                                               0xFF722932, 0, 0xFFDA2C2E, true );
  // Whole-screen background of the upgrade check, shaded from backgroundColor to gradientColor.
  public static final Panel bannerStyle = new Panel( 0, 0, 240, 320, 0, 0,
                                              0xFF722932, 0, 0xFFFAFAFA, true, 0xFFDCEBF2 );
  
  // <editor-fold defaultstate="collapsed" desc="Builders">
  static Panel createFooterPanel(){
    // Reads headerPanel.height when footerPanel is initialized. Called again later, it builds a
    // fresh Panel instead of returning footerPanel.
    return new Panel( 0, headerPanel.height, 240, 23, 0, 0, 
                 0xFF000000, 0, 0xFFDA2C2E, true, 0xFFE87C7C );
  }
    
  /**
   * These builders are static interface methods, so they are implicitly public; each call builds a
   * new Panel, not the one already held in the matching field.
   */
  static Panel createMenuBar() {
    return new Panel( 0, headerPanel.height + footerPanel.height, 240, 
                            22,
                            5, 0, 0xFFFF00FF, 1, 0xFFF0FFF0, 
                            true );
  }
  
  static Panel createSearchBar() {
    return new Panel( 0, 0, 
                                 240 - scrollbarBar.thumbHeight - 1,
                                 30,
                                 0, 0, 0xFFFF00FF, 1, 0xFF8CABF5, false );
  }
  
  static Panel createTabBar() {
    // Same width expression as the other bars, with 49 where createSearchBar and createTitleBar
    // pass 30.
    return new Panel( 0, 0, 240 - scrollbarBar.thumbHeight - 1, 49, 0, 0, 0xFFFF00FF, 1, 
                              0xFF8CABF5, false );
  }
  
  static Panel createTitleBar() {
    return new Panel( 0, 0,
                                240 - scrollbarBar.thumbHeight - 1,
                                30, 
                                15, 2, 0xFF807AB4, 1, 0xFFD3D3D3, false );
  }
  
  static Panel createSettingsPanel(){
    // Adds one to the same sum createMenuBar uses, so settingsPanel's second argument is one more
    // than menuBar's. settingsTitle and settingsBody then build on settingsPanel.y.
    return new Panel( 0, headerPanel.height + footerPanel.height + 1, 240,
                                     233, 
                                     0, 0, 0xFFFF00FF, 0, 0xFFADBEC8, true );
  }
  // </editor-fold>
}
