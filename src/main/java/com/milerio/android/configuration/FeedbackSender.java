/*
 * Queues keyed app states, each built from a key, an INFO severity, a message and optional data,
 * and hands a snapshot of the queue to a reporter created from the application context. The
 * reporter answers through onResult, which sets the status to SUCCESS or ERROR and keeps an error
 * message. send sets PENDING first, so the status always describes the latest send. send does not
 * empty the queue; only clear() drops queued states.
 */
package com.milerio.android.configuration;

import android.content.Context;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesCallback;
import androidx.enterprise.feedback.KeyedAppStatesReporter;

import com.milerio.commons.logger.Logger2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

/*
 * Collects keyed app states and reports them, tracking the result of the last send.
 */
public class FeedbackSender implements KeyedAppStatesCallback {

  public enum FeedbackStatus {
    NOT_SENT, /*Nothing has been sent yet.*/
    PENDING, /*Sending was started, the result has not been reported yet.*/
    SUCCESS, /*The result callback reported success.*/
    ERROR /*The result callback reported an error.*/
  }

  static final Logger2 logger = AppConfiguration.logger;
  private final KeyedAppStatesReporter feedbackClient;
  private final Collection<KeyedAppState> feedbacks;
  /**
   * NOT_SENT until the first send, PENDING while a send waits for onResult, then SUCCESS or ERROR.
   */
  private FeedbackStatus status;
  private String errorMessage;

  public FeedbackSender(Context context) {
    feedbackClient = KeyedAppStatesReporter.create(context.getApplicationContext());
    feedbacks = new HashSet<>();
    status = FeedbackStatus.NOT_SENT;
    errorMessage = "";
  }

  public void send() {
    status = FeedbackStatus.PENDING;
    // A new set is passed, so later addFeedback or clear calls do not change the set handed to the
    // reporter.
    feedbackClient.setStates(new HashSet<>(feedbacks), this);
  }

  @Override
  public void onResult(int resultCode, Throwable exception) {
    if (resultCode == KeyedAppStatesCallback.STATUS_SUCCESS) {
      logger.info("-- Feedback successfully sent.", resultCode);
      errorMessage = "";
      status = FeedbackStatus.SUCCESS;
      return;
    }
    // For result code 3 this gives "Error on Feedback. Error Code: 3." with any exception message
    // appended right after the period, without a space.
    errorMessage = String.format(Locale.US, "Error on Feedback. Error Code: %d.", resultCode);
    if (exception != null) {
      errorMessage += exception.getLocalizedMessage();
    }
    logger.error(errorMessage, exception);
    status = FeedbackStatus.ERROR;
  }

  /**
   * States stay queued after send, so this count includes states that were already sent.
   */
  public int pendingCount() {
    return feedbacks.size();
  }

  public void addFeedback(String value, String description) {
    // The cast picks the three-argument overload; null data means setData is never called.
    addFeedback(value, description, (String) null);
  }

  public void addFeedback(String value, String description, String extraDayData) {
    enqueue(KeyedAppState.SEVERITY_INFO, value, description, extraDayData);
  }

  /**
   * Clear all queue pending messages of this sender
   */
  public void clear() {
    feedbacks.clear();
  }

  private void enqueue(int feedbackType, String value, String description, String extraDayData) {
    KeyedAppState.KeyedAppStateBuilder builder =
            KeyedAppState.builder().setKey(value).setSeverity(feedbackType).setMessage(description);
    if (extraDayData != null) {
      builder.setData(extraDayData);
    }
    feedbacks.add(builder.build());
  }
}
