/*
 * Makes web service calls against the stub server and checks how the JSON response processor reads
 * them out of their envelope. A known video comes back as a VideoResponse, an unknown one as null,
 * a bad authorization as a web server error carrying the server's message, and an unreadable page
 * as a parsing error. A second test gives a top-level JSON array straight to the processor and
 * expects a parsing error. The call helper turns the listener-based service into a blocking call.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.webservice.processor.BedsideJsonResponseProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class BedsideJsonResponseProcessorTest {
    /**
     * Holds the latest outcome of call: a result, an exception, or the test instance itself as a
     * marker meaning no answer yet.
     */
    private final Object[] _outcome = new Object[1];

    @Test
    public void portalAnswersAreReadFromTheirEnvelope() throws Exception {
        TestSession session = new TestSession();

        VideoResponse video = (VideoResponse) call(WebService.forContext(session.patientContext, "_2021", "{PatientIndex}/HowToVideos/GetVideoLink", VideoResponse.class)
                .addParameter("VideoName", "ShareEverywhereHowToMobile"));
        assertEquals("ShareEverywhereHowToMobile", video.getVideoName());

        assertNull(call(WebService.forContext(session.patientContext, "_2021", "{PatientIndex}/HowToVideos/GetVideoLink", VideoResponse.class)
                .addParameter("VideoName", "NoSuchVideo")));

        WebServiceFailedException refused = (WebServiceFailedException) call(WebService.forContext(session.patientContext, "_2021", "{PatientIndex}/HowToVideos/GetVideoLink", VideoResponse.class)
                .setAuthorization("MyChart not-a-token"));
        assertEquals(WebServiceExceptionType.WebServerError, refused.getType());
        assertEquals("Not signed in", refused.getMessage());

        // Built by hand against a page that the JSON processor from WebProcessorProvider cannot
        // read, so the failure comes from parsing, not from the server.
        WebServiceFailedException unreadable = (WebServiceFailedException) call(new WebService<VideoResponse>(false)
                .setUrl(stubs.server.StubServer.baseUrl() + "/MyChart/bye.asp")
                .setResponseProcessor(WebProcessorProvider.getResponseProcessor(com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat.JSON, VideoResponse.class, null)));
        assertEquals(WebServiceExceptionType.ResponseParsingError, unreadable.getType());
    }

    @Test
    public void aTopLevelArrayIsAParsingError() {
        // An array is valid JSON but not the object envelope the processor reads, so it must fail
        // as ResponseParsingError.
        WebServiceFailedException e = assertThrows(WebServiceFailedException.class, () -> new BedsideJsonResponseProcessor<>(VideoResponse.class)
                .getResponse(new ByteArrayInputStream("[]".getBytes(StandardCharsets.UTF_8)), Collections.emptyMap()));
        assertEquals(WebServiceExceptionType.ResponseParsingError, e.getType());
    }

    private Object call(IWebService<VideoResponse> service) {
        // Using this as the marker, rather than null, lets a call that completes with a null
        // result end the wait, as the NoSuchVideo case needs.
        _outcome[0] = this;
        service.setCompleteListener(result -> _outcome[0] = result)
                .setErrorListener(exception -> _outcome[0] = exception)
                .run();
        TestSession.await(() -> _outcome[0] != this);
        return _outcome[0];
    }
}
