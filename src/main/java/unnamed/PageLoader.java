package unnamed;

import java.util.Timer;

public final class PageLoader extends Loader {

  private Controller controller;
  private MainPage currentPage = null;
  public static String currentUrl;

  // Number of retries made for the current request.
  private int retryCount = 0;
  // Hold loading entry object to resend.
  private PageEntry entry;

  public Timer timer; // timer object available so others can be canceled

  public PageLoader( Controller controller ) {
    this.controller = controller;
  }

  public final MainPage open(PageEntry entry) {
    MainPage page;
    // The lock is the interned string literal. It is shared by open and onResponse, and by any
    // other code that synchronizes on the same literal.
    synchronized ( "Infotech" ) {
      this.entry = entry;
      this.retryCount = 0;
      if ( this.timer != null ) { // Cancel other loading tasks.
        // A cancelled java.util.Timer rejects new tasks, so a fresh one is made for every open.
        this.timer.cancel();
      }
      // Create a new timer for this request.
      this.timer = new Timer();
      
      // currentUrl is static, so all loaders share it; onResponse ignores responses for any other
      // URL.
      currentUrl = entry.link;

      // Load in-mem page.
      currentPage = (MainPage) loadCached( 2, entry.link, false );
      
      // Create scratch page to force flow to load from network or show error
      // depending on state.
      if ( ( currentPage == null ) &&
           ( ( entry.data != null ) ||
             ( entry.innerLink != null ) ) ) {
        currentPage = new MainPage();
        currentPage.listLayout = entry.responseType;
        currentPage.items.addElement( entry );
      } else if ( ( currentPage == null ) &&
                  ( entry.link != null ) ) {
        NetworkLoader.getInstance().enqueue(
          new HttpRequest(
            2,
            entry.link,
            entry.method,
            entry.postData, 1, this,
            true) );
      } else if ( ( currentPage == null ) &&
                  ( entry.link == null ) ) {
        // Create empty page (no cache, no title, no url; don't load).
        currentPage = new MainPage();
      }

      if ( App.settings.enabled ) {
        App.loadingIndicator.setText( App.settings.describe() );
      }
      // If not cached or failed-after-loading-and-surfacing-error, retry/init network operations.
      if ( ( null != entry.moreLink &&
             !entry.moreLink.equals( "" ) &&
             loadCached( 2, entry.moreLink, false ) == null &&
             !entry.finished ) ||
           ( entry.finished && !entry.keepAlive ) ) {
        if ( !entry.finished ) {
          App.loadingIndicator.active = true;
        }
        // Schedule the page fetch attempt to kick off in three seconds.
        this.timer.schedule( new RetryTask(currentUrl, entry, this), 3000);
      }
      // Show the page in the UI.
      showPage( currentPage, false, true, currentUrl );
      keepFresh();
      page = currentPage;
    }
    return page;
  }

  // A page shown again from the way back is the current one again, and is kept fresh.
  public final void resume( MainPage page ) {
    synchronized ( "Infotech" ) {
      this.timer = new Timer();
      currentUrl = page.url;
      currentPage = page;
      keepFresh();
    }
  }

  // A page with a refresh time is loaded again at that interval while it is shown, until the
  // reader leaves it (Back or another page).
  private void keepFresh() {
    if ( currentPage != null && currentPage.refreshTime > 0 ) {
      this.timer.schedule( new RetryTask( currentUrl, entry, this, true ),
                           currentPage.refreshTime, currentPage.refreshTime );
    }
  }

  public final void onMessage( String text ) {
  }

  public final void onResponse( HttpRequest response ) {
    synchronized("Infotech"){
      try {
        // A response for a URL other than the one opened last is not applied, but the controller
        // is still notified below.
        if ( currentUrl.equals(response.url) ) {
          switch ( response.type ) {
            case 0:
            case 5:
              remove( 0,
                      response.url );
              store( 0,
                     new CacheEntry( response.url,
                                     response.response,
                                     response.url ) );
              break;
            case 2:
              // A page without its own refresh time does not take the last page's.
              RefreshSettings.interval = 0;
              // Prepare temporary new page for parsing/display.
              MainPage newPage = AdConfigParser.parseMainPage( response.response );
              if ( newPage == null ) {
                break; // malformed page; don't cache or show
              }
              if ( newPage.listLayout == 4 ) {
                for ( int i = 0; i < currentPage.items.size(); i++ ) {
                  if ( ( currentPage.items.elementAt(i) instanceof PageEntry ) &&
                       ( newPage.items.elementAt(0) instanceof PageEntry ) ) {
                    store( 2,
                           new CacheEntry( response.url,
                                           newPage.items.elementAt(0),
                                           currentUrl ) );
                  }
                }
              } else {
                boolean first = currentPage == null;
                // A page's refresh time is its entry's, else its own; loaded again, it keeps it.
                newPage.url = response.url;
                newPage.refreshTime = !first ? currentPage.refreshTime
                    : entry.refreshTime > 0 ? entry.refreshTime : RefreshSettings.interval;
                // Cache the new page under its URL, so reopening it needs no request.
                store( 2,
                       new CacheEntry( response.url,
                                       newPage,
                                       response.url ) );
                showPage( newPage, false, true, currentUrl );
                currentPage = newPage;
                if ( first ) {
                  keepFresh();
                }
              }
              break;

            case 4:
              // Prepare temporary new page for parsing/display.
              MainPage part = AdConfigParser.parseMainPage( response.response );
              if ( part == null ) {
                // Returning here skips the controller callback, unlike the break used in case 2.
                return; // malformed; don't merge
              }
              merge( part, currentPage );
              showPage( currentPage, false, true, currentUrl );
              break;
          }
        }
      } catch ( Exception e ) {
      }
      // Runs even when parsing threw, because exceptions above are swallowed.
      controller.onResponse( currentPage, response );
    }
  }

  public final void onError( Exception error, HttpRequest response ) {
    App.handleError( error, response );
    // Under the lock open takes, so the entry and timer are the ones it left.
    synchronized ( "Infotech" ) {
      // Errors for a request other than the current one are reported but not retried.
      if ( !entry.link.equals(response.url) ) {
        return;
      }
      // Only one retry is made. A first 503 on a page request (type 2) retries; any other error, or
      // a second failure, turns the loading indicator off.
      if ( retryCount > 0 || response.responseCode != 503 || response.type != 2 ) {
        App.loadingIndicator.active = false;
        return;
      }
      if ( response.type == 2 ) {
        retryCount++;
        // Clearing keepAlive makes the second condition true for a finished request, so the retry
        // gets scheduled.
        entry.keepAlive = false;
        if ( ( null != entry.moreLink &&
               !entry.moreLink.equals( "" ) &&
               loadCached( 2, entry.moreLink, false ) == null &&
               !entry.finished ) ||
             ( entry.finished && !entry.keepAlive ) ) {
          if ( !entry.finished ) {
            App.loadingIndicator.active = true;
          }
          // Retry the page fetch in a half-second.
          this.timer.schedule( new RetryTask(currentUrl, entry, this), 500);
        }
      }
    }
  }
}
