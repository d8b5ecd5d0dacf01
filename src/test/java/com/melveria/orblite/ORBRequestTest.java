/*
 * Tests of how ORBRequest reads an AuthenticateUser reply. reply wraps given fields in a SOAP 1.2
 * envelope, and read parses that envelope through testInitWithFile; ORBBrowserTest feeds the
 * browser with these same two helpers. The tests require indentation not to change the parsed
 * fields, and a Passed reply with no TimeoutURL to count as a failure.
 */
package com.melveria.orblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Replies read through ORBRequest.testInitWithFile, as from the network. */
@RunWith(RobolectricTestRunner.class)
public class ORBRequestTest {

    /**
     * With separator "" the reply is compact; with "\n" each element starts a new line. For
     * fields, every "><" between elements becomes ">\n        <", so "</Status><Message>" is split
     * across two lines; field values must not contain "><" themselves.
     */
    static String reply(String fields, String separator) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + separator
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">" + separator
                + "  <soap:Body>" + separator
                + "    <AuthenticateUserResponse xmlns=\"http://tempuri.org/\">" + separator
                + "      <AuthenticateUserResult>" + separator
                + fields.replace("><", ">" + separator + "        <") + separator
                + "      </AuthenticateUserResult>" + separator
                + "    </AuthenticateUserResponse>" + separator
                + "  </soap:Body>" + separator
                + "</soap:Envelope>";
    }

    static ORBRequest read(String reply) {
        ORBRequest request = new ORBRequest(null);
        // The bytes are UTF-8, matching the encoding the XML declaration names.
        request.testInitWithFile(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
        return request;
    }

    @Test
    public void indentedPassedReplyGivesTheSameFieldsAsACompactOne() {
        String fields = "<Status>Passed</Status><Message>Welcome</Message><URL>https://h/home?sid=</URL>"
                + "<TimeoutURL>https://h/timeout</TimeoutURL><SessionID>42</SessionID>";
        // The same fields, compact and indented, must parse to identical results, so whitespace
        // between elements must not reach the values.
        for (ORBRequest request : new ORBRequest[] {read(reply(fields, "")), read(reply(fields, "\n"))}) {
            assertTrue(request.isSuccess);
            assertEquals("Welcome", request.message);
            assertEquals("https://h/home?sid=", request.baseUrl);
            assertEquals("https://h/timeout", request.timeoutUrl);
            assertEquals("42", request.sessionId);
        }
    }

    @Test
    public void passedReplyWithoutTimeoutUrlIsAFailure() {
        // Status is Passed, but with no TimeoutURL the request must fail and carry the
        // connect-failure message.
        ORBRequest request = read(reply("<Status>Passed</Status><URL>https://h/home?sid=</URL><SessionID>42</SessionID>", "\n"));
        assertFalse(request.isSuccess);
        assertEquals("Could not connect to ORB.  Please check your internet connection and try again.", request.message);
    }
}
