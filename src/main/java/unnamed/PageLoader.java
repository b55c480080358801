package unnamed;

import java.util.Timer;

public final class PageLoader extends Loader {

  private Controller controller;
  private MainPage currentPage = null;
  public static String currentUrl;

  // Number of retries made for the current request.
  private int retryCount = 0;
  // Hold loading request object to resend.
  private HttpRequest2 request;

  public Timer timer; // timer object available so others can be canceled

  public PageLoader( Controller controller ) {
    this.controller = controller;
  }

  public final MainPage open(HttpRequest2 hrequest2) {
    MainPage page;
    // The lock is the interned string literal. It is shared by open and onResponse, and by any
    // other code that synchronizes on the same literal.
    synchronized ( "Infotech" ) {
      this.request = hrequest2;
      this.retryCount = 0;
      if ( this.timer != null ) { // Cancel other loading tasks.
        // A cancelled java.util.Timer rejects new tasks, so a fresh one is made for every open.
        this.timer.cancel();
      }
      // Create a new timer for this request.
      this.timer = new Timer();
      
      // currentUrl is static, so all loaders share it; onResponse ignores responses for any other
      // URL.
      currentUrl = hrequest2.contentType;

      // Load in-mem page.
      currentPage = (MainPage) loadCached( 2, hrequest2.contentType, false );
      
      // Create scratch page to force flow to load from network or show error
      // depending on state.
      if ( ( currentPage == null ) &&
           ( ( hrequest2.data != null ) ||
             ( hrequest2.url != null ) ) ) {
        currentPage = new MainPage();
        currentPage.listLayout = hrequest2.action;
        currentPage.items.addElement( hrequest2 );
      } else if ( ( currentPage == null ) &&
                  ( hrequest2.contentType != null ) ) {
        NetworkLoader.getInstance().enqueue(
          new HttpRequest(
            2,
            hrequest2.contentType,
            hrequest2.method,
            hrequest2.postData, 1, this,
            true) );
      } else if ( ( currentPage == null ) &&
                  ( hrequest2.contentType == null ) ) {
        // Create empty page (no cache, no title, no url; don't load).
        currentPage = new MainPage();
      }

      if ( App.settings.enabled ) {
        App.loadingIndicator.setText( App.settings.describe() );
      }
      // If not cached or failed-after-loading-and-surfacing-error, retry/init network operations.
      if ( ( null != hrequest2.scheme &&
             !hrequest2.scheme.equals( "" ) &&
             loadCached( 2, hrequest2.scheme, false ) == null &&
             !hrequest2.finished ) ||
           ( hrequest2.finished && !hrequest2.keepAlive ) ) {
        if ( !hrequest2.finished ) {
          App.loadingIndicator.active = true;
        }
        // Schedule the page fetch attempt to kick off in three seconds.
        this.timer.schedule( new RetryTask(currentUrl, hrequest2, this), 3000);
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
      this.timer.schedule( new RetryTask( currentUrl, request, this, true ),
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
              new AdConfigParser();
              // A page without its own refresh time does not take the last page's.
              RefreshSettings.interval = 0;
              // Prepare temporary new page for parsing/display.
              MainPage newPage = AdConfigParser.parseMainPage( response.response );
              if ( newPage == null ) {
                break; // malformed page; don't cache or show
              }
              if ( newPage.listLayout == 4 ) {
                for ( int i = 0; i < currentPage.items.size(); i++ ) {
                  Object item = currentPage.items.elementAt(i);
                  if ( ( item instanceof HttpRequest2 ) &&
                       ( newPage.items.elementAt(0) instanceof HttpRequest2 ) ) {
                    HttpRequest2 r = (HttpRequest2) newPage.items.elementAt(0);
                    store( 2,
                           new CacheEntry( response.url,
                                           r,
                                           currentUrl ) );
                  }
                }
              } else {
                boolean first = currentPage == null;
                // A page's refresh time is its entry's, else its own; loaded again, it keeps it.
                newPage.url = response.url;
                newPage.refreshTime = !first ? currentPage.refreshTime
                    : request.refreshTime > 0 ? request.refreshTime : RefreshSettings.interval;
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
              new AdConfigParser();
              // Prepare temporary new page for parsing/display.
              MainPage newPage1 = AdConfigParser.parseMainPage( response.response );
              if ( newPage1 == null ) {
                // Returning here skips the controller callback, unlike the break used in case 2.
                return; // malformed; don't merge
              }
              merge( newPage1, currentPage );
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
    // Under the lock open takes, so the request and timer are the ones it left.
    synchronized ( "Infotech" ) {
      // Errors for a request other than the current one are reported but not retried.
      if ( !request.contentType.equals(response.url) ) {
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
        request.keepAlive = false;
        if ( ( null != request.scheme &&
               !request.scheme.equals( "" ) &&
               loadCached( 2, request.scheme, false ) == null &&
               !request.finished ) ||
             ( request.finished && !request.keepAlive ) ) {
          if ( !request.finished ) {
            App.loadingIndicator.active = true;
          }
          // Retry the page fetch in a half-second.
          this.timer.schedule( new RetryTask(currentUrl, request, this), 500);
        }
      }
    }
  }
}
