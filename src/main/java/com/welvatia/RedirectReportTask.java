/*
 * Sends a report request through HttpTask with the request's user agent, acting as that task's
 * callback, and caps how many requests it makes. Failures and results are posted to the main
 * thread and only logged there, and only while a callback is set.
 */
package com.welvatia;

/**
 * Performs a report request and follows its redirects.
 */
public class RedirectReportTask extends BaseTask implements HttpTask.HttpCallback {

  public HttpConfig request;
  public int redirectCount;
  public MarkerListener callback;

  /**
   * Creates an {@link RedirectReportTask} object by specifying a request.
   *
   * @param request  the report url and its user agent.
   * @param callback the tracker callback
   */
  public RedirectReportTask(HttpConfig request, MarkerListener callback) {
    this.request = request;
    this.callback = callback;
  }

  @Override
  public void execute() {
    // Each followUrl call adds one, so once 30 requests have gone out, a further execute posts a
    // failure instead.
    if (redirectCount >= 30) {
      postFailure("Maximum number of redirects reached");
      return;
    }

    followUrl(request.url);
  }

  @Override
  public void onError(Throwable throwable) {
    postFailure(throwable.getMessage());
  }

  @Override
  public void onComplete() {
  }

  public final void followUrl(String url) {
    redirectCount++;
    HttpTask httpGet = new HttpTask();
    httpGet.url = url;
    httpGet.callback = this;
    httpGet.userAgent = request.userAgent;
    httpGet.execute();
  }

  public final void postFailure(final String message) {
    // Moves the failure report onto the main thread through MainThread.postMain.
    MainThread.postMain(() -> reportFailure(message));
  }

  private void reportFailure(String msg) {
    if (callback != null) {
      Logger2.logInfoMessage("report failure:" + msg);
    }
  }

  public final void postResult(final String redirectUrl, final String msg) {
    MainThread.postMain(() -> reportResult(redirectUrl, msg));
  }

  private void reportResult(final String resource, final String msg) {
    if (callback != null) {
      // When both strings are equal it logs a plain success; otherwise it logs the message as a
      // redirect.
      Logger2.logInfoMessage(resource.equals(msg) ? "report success" : "redirect success:" + msg);
    }
  }
}
