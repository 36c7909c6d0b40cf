/*
 * Exception that keeps the SetIndexTask error response and uses its message field as the exception
 * message.
 */
package app.dropbox;

import api.ApiException;

public final class ApiErrorException extends ApiException {
  public final SetIndexTask response;

  public ApiErrorException(final SetIndexTask response) {
    super(response.message);
    this.response = response;
  }
}
