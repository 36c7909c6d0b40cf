/*
 * Turns an HTTP response into a result. Status 200 is parsed as JSON into an ApiResult. Any other
 * status parses the body as a SetIndexTask and throws it wrapped in ApiErrorException.
 */
package app.dropbox;

import api.BadResponseException;
import api.NetworkIOException;
import api.RequestUtil;
import http.HttpRequestor;

public final class ApiResponseHandler extends RequestUtil.ResponseHandler {
  @Override
  public final Object handleResponse(HttpRequestor.Response response) throws BadResponseException, NetworkIOException,
          ApiErrorException {
    if (response.statusCode == 200) {
      return (ApiResult) RequestUtil.readJsonFromResponse(ApiResult.serializer, response);
    } else {
      RequestUtil.getFirstHeader(response, "X-Dropbox-Request-Id");
      final SetIndexTask error = RequestUtil.readJsonFromResponse(SetIndexTask.serializer, response);
      throw new ApiErrorException(error);
    }
  }
}
