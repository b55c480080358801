package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An invisible element that has only a height; it paints nothing and takes part only in scrolling.
 */
public final class ScrollSpacer extends Element {
  // just used for empty space or scrolling...
  public ScrollSpacer( int height ) {
    this.height = height;
  }

  public final void layout() { }

  public final void paint( Graphics g, int i ) { }

  public final boolean handleKey( int key, boolean repeat ) {
    if ( key == KeyCodes.keyNext ) { // Scroll Down
      // When the spacer reaches the viewport bottom, it is scrolled past in full before moving on.
      if ( ( form.scrollOffset + top + height ) >= ( form.area.y + form.area.height ) ) { // greater than bottom of the screen
        form.scrollDownBy( height ); // scroll this element fully before handling next
        form.scrollDown();
      } else {
        form.scrollDown();
      }
    } else if ( key == KeyCodes.keyPrevious ) {
      if ( ( form.scrollOffset + top + height ) <= ( form.area.y ) ) { // currently manually scrolled beyond this element.
        form.scrollUpBy( height ); // scroll this element fully before handling next
      }
      form.scrollUp();
    }
    return true;
  }
}
