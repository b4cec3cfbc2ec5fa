// Stand-in for AndroidHttp (google-http-client-android): the People API server can't be reached, so the
// transport answers every request as people/me, from the account signed in through the GoogleSignIn stand-in.
package com.google.api.client.extensions.android.http;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.people.v1.model.Birthday;
import com.google.api.services.people.v1.model.Date;
import com.google.api.services.people.v1.model.Gender;
import com.google.api.services.people.v1.model.Person;
import com.google.api.services.people.v1.model.Photo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AndroidHttp {
    /**
     * Unlike google-http-client-android, whose transport sends each request over the network, this
     * one answers in-process and drops the method, headers and body.
     */
    public static HttpTransport newCompatibleTransport() {
        return new PeopleTransport();
    }

    private static class PeopleTransport extends HttpTransport {
        @Override
        protected LowLevelHttpRequest buildRequest(String method, final String url) {
            return new LowLevelHttpRequest() {
                @Override
                public void addHeader(String name, String value) {}

                @Override
                public LowLevelHttpResponse execute() throws IOException {
                    // The URL's path is not read, only its personFields query parameter, so a
                    // request for people/anyone still gets the signed-in account.
                    Object fields = new GenericUrl(url).getFirst("personFields");
                    return new Response(person(GoogleSignIn.getLastSignedInAccount(null),
                            fields == null ? "" : fields.toString()));
                }
            };
        }
    }

    // Only the requested fields the account was given are filled in.
    private static String person(GoogleSignInAccount account, String personFields) throws IOException {
        List<String> fields = Arrays.asList(personFields.split(","));
        Person person = new Person().setResourceName("people/" + account.getId());
        String gender = account.extras.getString("gender");
        if (gender != null && fields.contains("genders"))
            person.setGenders(Collections.singletonList(new Gender().setValue(gender)));
        String birthday = account.extras.getString("birthday");
        if (birthday != null && fields.contains("birthdays")) {
            String[] ymd = birthday.split("-");
            Date date = new Date().setYear(Integer.valueOf(ymd[0])).setMonth(Integer.valueOf(ymd[1]))
                    .setDay(Integer.valueOf(ymd[2]));
            person.setBirthdays(Collections.singletonList(new Birthday().setDate(date)));
        }
        String photoUrl = account.extras.getString("photoUrl");
        if (photoUrl != null && fields.contains("photos"))
            person.setPhotos(Collections.singletonList(new Photo().setUrl(photoUrl).setDefault(false)));
        return JacksonFactory.getDefaultInstance().toString(person);
    }

    private static class Response extends LowLevelHttpResponse {
        private final byte[] body;

        Response(String json) {
            this.body = json.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public InputStream getContent() {
            return new ByteArrayInputStream(body);
        }

        @Override
        public String getContentEncoding() {
            return null;
        }

        @Override
        public long getContentLength() {
            return body.length;
        }

        @Override
        public String getContentType() {
            return "application/json; charset=UTF-8";
        }

        /**
         * Every reply is 200 OK with no headers, whatever was asked.
         */
        @Override
        public String getStatusLine() {
            return "HTTP/1.1 200 OK";
        }

        @Override
        public int getStatusCode() {
            return 200;
        }

        @Override
        public String getReasonPhrase() {
            return "OK";
        }

        @Override
        public int getHeaderCount() {
            return 0;
        }

        @Override
        public String getHeaderName(int index) {
            return null;
        }

        @Override
        public String getHeaderValue(int index) {
            return null;
        }
    }
}
