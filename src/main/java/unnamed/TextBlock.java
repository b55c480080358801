package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text element laid out by one of the form's shared paginators. layout() must run before paint()
 * or handleKey(), since it fills lines, lineCount and lineHeight; handleKey divides by lineHeight,
 * which stays 0 until then.
 */
public final class TextBlock extends Element {
  private boolean altStyle = true;
  private Style style;
  
  public static int highlightColor = 0xFF0057A5;

  private char[] chars;
  private Vector lines;
  public TextPaginator layout;
  private boolean selectable;
  private int topLine;
  
  public int color;
  public String text;
  public Vector overlays;
  private int lineCount;
  public int lineHeight;

  /**
   * Color comes from the style; a style mode of 1 selects the BaseForm paginator instead of the
   * form's fallback one.
   */
  public TextBlock(String text, Style style, boolean selectable) {
    this.text = text;
    // Null text lays out as zero characters.
    this.chars = text != null ? text.toCharArray() : new char[0];
    this.color = style.color;
    this.style = style;
    this.selectable = selectable;
    this.altStyle = style.mode == 1;
    this.overlays = null;
    focusable = selectable;
  }

  /**
   * The style is taken from Theme, not passed in; a non-zero normalItemStyle.mode selects
   * selectedItemStyle.
   */
  public TextBlock( String text, int color, boolean focusable ) {
    this.text = text;
    this.chars = text != null ? text.toCharArray() : new char[0];
    this.color = color;
    this.selectable = focusable;
    altStyle = Theme.normalItemStyle.mode != 0;
    this.style = altStyle ? Theme.selectedItemStyle : Theme.normalItemStyle;
    super.focusable = focusable;
  }

  /**
   * Built from the char copy taken at construction, so later changes to the public text field do
   * not show here.
   */
  public final String getText() {
    return new String( chars );
  }

  /**
   * The paginator is shared with other elements, so font, color and bounds are set again on every
   * call before measuring.
   */
  public final void layout() {
    TextPaginator paginator = null;
    if ( altStyle ) {
      ((BaseForm)form).paginator.setFont( style.font, style.face, color );
      paginator = ((BaseForm)form).paginator;
    } else {
      form.fallbackPaginator.setFont( style.font, style.face, color );
      paginator = form.fallbackPaginator;
    }
    paginator.setBounds( form.area.x, form.area.y, style.width, form.area.height );
    if ( overlays != null ) {
      TextRenderer.setTextSource( overlays );
    }
    lines = paginator.setTextAndGetLines( chars, chars.length );
    // Height is whole lines, e.g. 3 lines of 20 px give 60.
    height = paginator.lineCount * paginator.getLineHeight();
    lineCount = paginator.lineCount;
    lineHeight = paginator.getLineHeight();
    if ( overlays != null ) {
      TextRenderer.setTextSource( null );
    }
  }

  /**
   * The font is set again because another element may have changed the shared paginator since
   * layout. Selectable text is always drawn in 0xFF0000FF, and is underlined only while focused (i
   * is this element's index).
   */
  public final void paint( Graphics g, int i ) {
    layout = null;
    if ( altStyle ) {
      TextPaginator paginator;
      if ( selectable ) {
        if ( i == form.focusIndex ) {
          paginator = ((BaseForm)form).paginator;
          paginator.setFont( style.font, style.face | Font.STYLE_UNDERLINED, 0xFF0000FF );
        } else {
          paginator = ((BaseForm)form).paginator;
          paginator.setFont( style.font, style.face, 0xFF0000FF );
        }
      } else {
        paginator = ((BaseForm)form).paginator;
        paginator.setFont( style.font, style.face, color );
      }
      layout = ((BaseForm)form).paginator;
    } else {
      TextPaginator paginator = null;
      if ( selectable ) {
        if ( i == form.focusIndex ) {
          paginator = form.fallbackPaginator;
          paginator.setFont( style.font, style.face | Font.STYLE_UNDERLINED, 0xFF0000FF );
        } else {
          paginator = form.fallbackPaginator;
          paginator.setFont( style.font, style.face, 0xFF0000FF );
        }
      } else {
        paginator = form.fallbackPaginator;
        paginator.setFont( style.font, style.face, color );
      }
      layout = form.fallbackPaginator;
    }
    if ( selectable && i == form.focusIndex ) {
      g.setColor( 0x00CCCCFF );
      // The highlight covers the text height plus 1 px and stops short of the scrollbar.
      g.fillRect( form.area.x + 2,
                  form.scrollOffset + top,
                  form.area.width - Theme.scrollbarBar.thumbHeight - 2,
                  (lineCount * lineHeight) + 1 );
    }
    // Reuses the lines measured in layout() instead of paginating again.
    layout.setLines( chars, lines, lineCount );
    layout.setBounds( form.area.x,
                      form.scrollOffset + top,
                      style.width,
                      form.scrollOffset + top + height + 17 );
    if ( overlays != null ) {
      TextRenderer.setTextSource( overlays );
    }
    layout.paint(g);
    if ( overlays != null ) {
      TextRenderer.setTextSource( null );
    }
  }

  /**
   * Always returns true, so every key counts as consumed here. keyNext scrolls down and keyPrevious
   * scrolls up; topLine counts how many lines of this element have been scrolled past.
   */
  public final boolean handleKey( int key, boolean repeat ) {
    int amount = 0;
    if ( ( key == KeyCodes.keyFire || key == KeyCodes.keyNum5 ) ) {
      // Selection goes to receiver first and falls back to the form's imageReceiver.
      if ( selectable && receiver != null ) receiver.onSelected( this );
      else if ( selectable && form.imageReceiver != null ) form.imageReceiver.onSelected( this );
    }
    if ( key == KeyCodes.keyNext ) {
      //<editor-fold defaultstate="collapsed" desc="Scroll Down">
      if ( ( ( form.scrollOffset + top + height ) <= ( form.area.y + form.area.height ) ) ) { // fits on screen
        // scroll down 1 cell to next row or focusable.
        if ( ( selectable && ( ((BaseForm)form).pendingFocus != form.focusIndex ) ) ) {
          form.focusIndex = ((BaseForm)form).pendingFocus;
        } else { // must scroll the page to get next focusable
          // Scroll down virtually ( topLine + lineCount is the last line on screen when allowing for scrolled content. ).
          topLine += ( ( ( form.scrollOffset + top + height ) - form.area.y ) / lineHeight );
          form.scrollDown();
        }
      } else { // Element doesn't fit on screen...
        if ( ( ( form.scrollOffset + top ) > form.area.y ) && // partially on screen and extends below viewport.
             ( ( ( form.scrollOffset + top + height ) > ( form.area.y + form.area.height ) ) ) ) {
          // Example: viewport y 40 and height 200, line height 20, element top at 100. amount
          // starts at 60; 140/20 = 7 lines fit, so amount becomes 180 and topLine grows by 6,
          // which brings the last line that fit to the top.
          amount = ( form.scrollOffset + top ) - form.area.y;
          // Scroll down virtually ( topLine + lineCount is the last line on screen when allowing for scrolled content. ).
          int adjLineCount = ( ( ( form.area.y + form.area.height ) - ( form.scrollOffset + top ) ) / lineHeight );
          if ( adjLineCount > 0 ) {
            amount += ( ( ( adjLineCount - 1 ) * lineHeight ) ); // scroll the # of lines that fit (including 1st partial line)
            topLine += ( adjLineCount - 1 );
          }
        } else if ( ( ( form.scrollOffset + top ) <= form.area.y ) && // started above focused area.
                    ( ( form.scrollOffset + top + height ) > ( form.area.y + form.area.height ) ) ) { 
          // fully scrolled up and extends below viewport.
          // Scroll down virtually ( topLine + lineCount is the last line on screen when allowing for scrolled content. ).
          int adjLineCount = ( form.area.height / lineHeight );
          // Here the element already starts above the viewport top, so a page of lines minus one
          // moves: 200/20 gives 9 lines, 160 px with the one kept.
          if ( adjLineCount > 0 ) {
            amount += ( ( ( adjLineCount - 1 ) * lineHeight ) ); // scroll the # of lines that fit (including 1st partial line)
            topLine += ( adjLineCount - 1 );
          }
        } else if ( ( ( form.scrollOffset + top ) > ( form.area.y + form.area.height ) ) ) { 
          // Entire element is already below form box, so just skip the element.
          amount = form.area.height;
        }
        form.scrollDownBy( amount );
      }
      //</editor-fold>
    } else if ( key == KeyCodes.keyPrevious ) {
      //<editor-fold defaultstate="collapsed" desc="Scroll Up">
      if ( ( selectable && ( ((BaseForm)form).pendingFocus != form.focusIndex ) ) ) {
        form.focusIndex = ((BaseForm)form).pendingFocus;
        // attempt to scroll the page up to get as much as the prior
        // element as possible, if it is not visible -- without scrolling
        // the focused row.
        if ( form.scrollOffset + top < form.area.y ) {
          int rowsToShow = ( ( form.area.height / lineHeight ) - 1 );
          if ( lineCount < rowsToShow ) {
            form.scrollUpBy( form.area.y - (form.scrollOffset + top) );
          }
        }
      } else
      {
        // Focus is dropped while scrolling inside this element.
        form.focusIndex = -1; // clear focus.
        // Element doesn't fit on screen...
        if ( ( form.scrollOffset + top ) < form.area.y ) {
          int numLines;
          if ( ( ( form.scrollOffset + top + height ) < ( form.area.y + form.area.height ) ) && // started above and fits on screen.
               ( ( form.scrollOffset + top + height ) > form.area.y ) ) {
            // partially visible at top.
            int hiddenAmount = ( form.area.y + form.area.height ) - ( form.scrollOffset + top + height );
            // Counts the whole lines still visible below the viewport top, less one, so that one
            // line stays shown.
            numLines = ( ( form.scrollOffset + top + height ) - form.area.y ) / lineHeight;
            numLines -= 1; // remove the element's extra line.
            if ( numLines < 0 ) numLines = 0;
            form.scrollUpBy( hiddenAmount ); // scroll up by the hidden amount to recover...
          } else {
            // completely hidden; go to top line only.
            numLines = ( form.area.height / lineHeight ) - 1;
          }
          // use relative amount of topLine vs numLines to determine where this goes...
          if ( topLine > numLines ) {
            // A tall element moves up at most numLines lines per press. For example, topLine 12
            // with 9 lines per page scrolls 180 px and leaves topLine at 3.
            amount = numLines * lineHeight;
            topLine -= numLines;
          } else if ( topLine > 0 ) {
            amount += ( topLine * lineHeight );
            topLine = 0;
          } else if ( ( form.scrollOffset + top ) < form.area.y ) {
            int buff = 0;
            if ( ( form.scrollOffset + top ) < 0 ) {
              // buff adds the part lying above the screen's top edge, so topLine counts the lines
              // hidden above the viewport.
              buff = -(form.scrollOffset + top);
            }
            topLine = ( ( buff + form.area.y ) / lineHeight );
            if ( topLine > numLines ) {
              amount = numLines * lineHeight;
              topLine -= numLines;
            } else if ( topLine > 0 ) {
              amount = ( topLine * lineHeight );
              topLine -= numLines;
            } else if ( ( ( buff + form.area.y ) < lineHeight ) && ( topLine == 0 ) ) {
              amount = form.area.y - (form.scrollOffset + top);
              topLine -= numLines;
            }
          }
          form.scrollUpBy( amount );
        } else {
          form.scrollUp();
        }
      }
      //</editor-fold>
    }
    return true;
  }
}
