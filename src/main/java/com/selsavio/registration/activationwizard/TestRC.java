/*
 * Runs a standalone HTTP exchange with Apache Commons HttpClient. It posts a JSON body of
 * OAuth-style authorization fields and prints the status code, the raw response and its
 * access_token field. If the status is a temporary redirect, it posts form-encoded username and
 * password parameters to the redirect's Location and prints that second status. Results go only to
 * standard output.
 */
package com.selsavio.registration.activationwizard;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.json.JSONObject;

public class TestRC {

  @SuppressWarnings("deprecation")
  public static void main(String[] args) throws Exception {
    HttpClient client = new HttpClient();
    PostMethod method = new PostMethod("http://api.service.example/api/v1/oauth2/authorize/");
    method.addRequestHeader("Content-Type", "application/json");

    String data = "{\n" +
      "  \"grant_type\": \"authorization_code\", \n" +
      "  \"client_id\": \"YOUR_CLIENT_ID\", \n" +
      "  \"client_secret\": \"YOUR_CLIENT_SECRET\", \n" +
      "  \"license_key\": \"YOUR_LICENSE_KEY\", \n" +
      "  \"response_type\":\"token\", \n" +
      "  \"redirect_uri\": \"http://api.service.example/api/v1/oauth2/auth_code\" \n" +
      "}";

    // The body is sent as UTF-8 under the same application/json type set in the request header.
    StringRequestEntity entity = new StringRequestEntity(data, "application/json", "UTF-8");

    method.setRequestEntity(entity);

    int res = client.executeMethod(method);
    System.out.println(res);

    String response = method.getResponseBodyAsString();
    // JSONObject throws if the body is not valid JSON, and json.get throws if access_token is
    // absent. The redirect branch below is reached only after both succeed.
    JSONObject json = new JSONObject(response);

    System.out.println(response);
    System.out.println(json.get("access_token"));

    Header[] headers = method.getResponseHeaders();
    // HTTP_MOVED_TEMP is 302, so only that status triggers the follow-up request.
    if (res == HttpURLConnection.HTTP_MOVED_TEMP){
      Header locationHeader = method.getResponseHeader("Location");

      String location = locationHeader.getValue();
      System.out.println(location);

      List<NameValuePair> parameters = new ArrayList<NameValuePair>();

      // Reusing the same HttpClient keeps its shared state, such as cookies, for the second
      // request.
      PostMethod p = new PostMethod(location);

      // addParameter sends these pairs as a form-encoded POST body.
      p.addParameter(new NameValuePair("username", "user@mail.example"));
      p.addParameter(new NameValuePair("password", "YOUR_PASSWORD"));

      res = client.executeMethod(p);
      System.out.println(res);

      response = p.getResponseBodyAsString();
    }

  }

}
