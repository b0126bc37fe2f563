package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.net.NetworkInfo;
import android.os.Build;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.BinaryUtil;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.NetworkUtil;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.TicketEncryptionUtil;
import epic.mychart.android.library.utilities.AppVersionUtil;
import epic.mychart.android.library.utilities.XmlBuilder;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.Date;

import javax.net.ssl.SSLException;

/**
 * HttpResponse is a class that will help us transmit HTTP Request results.
 *
 */
public class HttpResponse
{
    private String method = "";
    private String url = "";
    private String content = "";
    private Object responseBody;
    private int statusCode = -1;
    private String statusMessage = "";
    private Throwable exception = null;
    private boolean responseReceived = false;
    private boolean handled = false;
    private String connectionStatus;
    private String connectionType;
    private String communityLinkStatus = "";
    private boolean hasDxrLink = false;

    /**
     * Get the HTTP method (GET or POST).
     * @return The HTTP method
     */
    public String getMethod(){return method;}

    /**
     * Get the content.
     * @return The content.
     */
    public String getContent(){return content;}

    /**
     * The body of the response, if it's a string the same as {@link #getContent()}
     * @return The body of the response
     */
    public Object getResponseBody(){return responseBody;}

    /**
     * Get the HTTP status code.
     * @return The HTTP status code.
     */
    public int getStatusCode(){return statusCode;}

    /**
     * Get the HTTP status message.
     * @return The HTTP status message.
     */
    public String getStatusMessage(){return statusMessage;}

    /**
     * Get whether or not this has been handled.
     * @return Whether or not this has been handled.
     */
    public boolean isHandled() {return handled;}

    /**
     * Get the URL.
     * @return The URL.
     */
    public String getUrl(){return url;}

    /**
     * Get whether or not this has a DXR link set up.
     * @return The DXR status.
     */
    public boolean hasDxrLink(){return hasDxrLink;}

    /**
     * Get whether or not there was an exception.
     * @return Whether or not there was an exception.
     */
    public boolean hasException(){return exception != null;}

    /**
     * Get whether or not the call was successful (status code within [200 300] inclusively).
     * @return True, if the call was successful; False otherwise.
     */
    public boolean isSuccessful()
    {
        // The range includes 300, so a status of 300 counts as a success along with every 2xx
        // code.
        return responseReceived &&
                !hasException() &&
                statusCode >= 200 &&
                statusCode <= 300;
    }

    /**
     * Get whether or not this HttpResponse has a security error (error indicating a problem with connecting securely such as an invalid SSL certificate).
     * @return Whether we have a security error or not.
     */
    public boolean hasSecurityError()
    {
        // Walks the whole cause chain, so an SSL failure wrapped inside another exception is still
        // reported.
        return isSecurityFailure(exception);
    }

    /**
     * Builds an http error report that we can save or send.
     * @return A String containing an http error report.
     */
    public String buildErrorReport()
    {
        String organizationId = CustomStrings.getOrganizationId();       //Get organization id.
        String statusCode = Integer.toString(this.getStatusCode());
        String exceptionString = "";
        String stackTraceMessage = "";
        StackTraceElement[] stackTraceElements = null;

        //If we have an exception, only report the stack trace of that exception.
        if(hasException())
        {
            Throwable throwable = getException();

            stackTraceElements = throwable.getStackTrace();
            exceptionString = throwable.toString();
            if(!StringUtils.isNullOrWhiteSpace(throwable.getMessage()))
            {
                stackTraceMessage = throwable.getMessage();
            }
            else
            {
                // An empty or whitespace-only message is stored as null rather than empty, and
                // passed that way to the Message element.
                stackTraceMessage = null;
            }
        }

        try
        {
            XmlBuilder xml = new XmlBuilder(CustomAsyncTask.Namespace.MyChart_2010_Service);

            xml.startDocument();

            xml.startTag("Report");
            // A null organization id means the user is not logged in yet, so a fixed marker is
            // written in its place.
            xml.writeElement("OrgID", organizationId == null ? "***PRELOGIN***" : organizationId);     //The user might not be logged in
            xml.writeElement("Method", this.getMethod());
            xml.writeElement("URL", this.getUrl());

            //Add the exception and stack trace of the top-level exception.
            xml.startTag("ExceptionInfo");
            xml.writeElement("ToString", exceptionString);
            xml.writeElement("Message", stackTraceMessage);

            xml.startTag("StackTrace");
            if(stackTraceElements != null)
            {
                for (StackTraceElement element : stackTraceElements)
                {
                    xml.writeElement("StackTraceElement", element.toString());
                }
            }
            xml.endTag("StackTrace");

            xml.endTag("ExceptionInfo");

            xml.writeElement("HttpStatusCode", statusCode);
            xml.writeElement("HttpStatus", this.getStatusMessage());
            xml.writeElement("ConnectionStatus", connectionStatus == null ? "NULL" : connectionStatus);
            xml.writeElement("ConnectionType", connectionType == null ? "NULL" : connectionType);
            // Always uses the current time, not the time of the request.
            xml.writeElement("TimeStamp", DateUtil.format(null, new Date(), DateUtil.DateFormatType.SERVER));
            xml.writeElement("OSVersion", Build.VERSION.RELEASE);
            xml.writeElement("DeviceModel", Build.MODEL);
            xml.writeElement("AppVersion", AppVersionUtil.getAppVersion());

            xml.endTag("Report");

            xml.endDocument();
            // The report replaces content, so a later getContent returns the XML instead of the
            // response body.
            content = xml.toString();
        }
        catch(IOException exception)
        {}

        return content;
    }

    /**
     * Set the exception if there was one.
     * @param exception The exception if there was one.
     */
    public void setException(Throwable exception){this.exception = exception;}

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getCommunityLinkStatus()
    {
        return communityLinkStatus;
    }

    public Throwable getException()
    {
        return exception;
    }
    /**
     * This method sets the content and if validContent is true, makes isSuccessful() return true.
     * @param content The content.
     * @param validContent Whether or not the content should be considered valid.
     */
    public void setContent(String content, boolean validContent)
    {
        this.content = content;

        // Whitespace-only content never marks the response successful, even when validContent is
        // true.
        if (validContent && !StringUtils.isNullOrWhiteSpace(content))
        {
            responseReceived = true;
            // A forced 200 makes isSuccessful true, as long as no exception has been set.
            statusCode = 200;
        }
    }

    /**
     * Build an HttpResponse with an exception.
     * @param ex The exception.
     */
    public HttpResponse(Exception ex)
    {
        super();

        setException(ex);
    }

    public HttpResponse()
    {
        super();
    }

    public void reset()
    {
        url = "";
        content = "";
        statusCode = -1;
        statusMessage = "";
        exception = null;
        responseReceived = false;
        responseBody = null;
        // Network fields are reset to empty strings, not null, so the error report writes them as
        // empty rather than "NULL". handled, communityLinkStatus and hasDxrLink are not reset.
        connectionStatus = "";
        connectionType = "";
    }


    /**
     * This method handles reading the response information from the HttpURLConnection.
     *  @param connection The connection.
     */
    public void processResponse(HttpURLConnection connection, boolean askForAuth)
    {
        readResponseStatus(connection);
        // Set even if reading the status threw; that exception alone keeps isSuccessful false.
        responseReceived = true;

        if (isSuccessful())
        {
            if (askForAuth)
            {
                saveAuthTicket(connection);

                if (AppSession.is2017FeatureAvailable(epic.mychart.android.library.general.AuthenticateResponse.Available2017Features.H2G_ENABLED))
                {
                    communityLinkStatus = connection.getHeaderField("COMMUNITY_LINK_STATUS");
                    // The header is compared case-insensitively to "true"; a missing or different
                    // value leaves hasDxrLink false.
                    hasDxrLink = !StringHelper.isNullOrEmpty(connection.getHeaderField("COMMUNITY_HAS_DXR_LINK")) && connection.getHeaderField("COMMUNITY_HAS_DXR_LINK").equalsIgnoreCase("true");
                }
            }

            readBody(connection);
        }
    }

    /**
     * This method handles reading the response status from the HttpURLConnection.
     * @param connection The connection.
     */
    private void readResponseStatus(HttpURLConnection connection)
    {
        if (connection != null)
        {
            try
            {
                //Get the status and message.
                statusCode = connection.getResponseCode();
                statusMessage = connection.getResponseMessage();
            }
            catch (Exception ex)
            {
                setException(ex);
            }
        }
    }

    /**
     * This method handles saving the authenticate ticket from the HttpURLConnection.
     * @param connection The connection.
     */
    private void saveAuthTicket(HttpURLConnection connection)
    {
        final String NEW_TICKET_KEY = "X-Epic-Authenticator";

        // Check header fields for a new ticket
        String ticket = connection.getHeaderField(NEW_TICKET_KEY);

        if (!StringUtils.isNullOrWhiteSpace(ticket))
        {
            // Save the new ticket.
            if(StringHelper.isNullOrEmpty((CharSequence) AppSession.getTicketEncryptionMethodId()))                               //If there is no encryption method saved.
            {
                AppSession.put("keep_sTicket", ticket);
            }
            else
            {
                // Throws NumberFormatException if the saved method id is not an integer.
                int encryptionMethodID = Integer.valueOf(AppSession.getTicketEncryptionMethodId());
                AuthenticateResponse.TicketEncryptionMethod encryptionMethod = AuthenticateResponse.TicketEncryptionMethod.getEnum(encryptionMethodID);
                ticket = TicketEncryptionUtil.encryptTicket(ticket, encryptionMethod);

                AppSession.put("keep_sTicket", ticket);
            }
        }
    }

    /**
     * This method handles reading the body from the HttpURLConnection.
     * @param connection The connection.
     */
    private void readBody(HttpURLConnection connection)
    {
        if (connection == null)
        {
            return;
        }

        InputStream is = null;                      //The input stream.
        BufferedInputStream bis = null;             //To make reading the stream faster, in the case of a large response.
        InputStreamReader streamReader = null;

        try
        {
            is = connection.getInputStream();
            bis = new BufferedInputStream(is);

            StringBuilder builder = new StringBuilder();
            int bufferRead = 0;                         //The amount of data read in on a particular buffer read.
            char[] buffer = new char[8 * 1024];         //Read in ~8k at a time.

            // Marks the stream so the two bytes read to check the byte order mark can be pushed
            // back, and the mark stays in the decoded text.
            bis.mark(2);
            int firstByte = bis.read();

            // An empty body leaves streamReader null, so content becomes an empty string.
            if (firstByte >= 0)
            {
                int secondByte = bis.read();

                bis.reset();

                // Both UTF-16 byte order marks choose the UTF-16 charset; every other start uses
                // the default charset.
                if ( (firstByte == 0xfe && secondByte == 0xff) || (firstByte == 0xff && secondByte == 0xfe) ) //UTF-16LE or UTF-16BE byte order mark.
                    streamReader = new InputStreamReader(bis, ColorUtil2.UTF16_CHARSET);
                else
                    streamReader = new InputStreamReader(bis, ColorUtil2.DEFAULT_CHARSET);
            }

            if(streamReader != null)
            {
                while((bufferRead = streamReader.read(buffer)) > -1)
                {
                    builder.append(buffer, 0, bufferRead);
                }
            }

            content = builder.toString();           //The original content will be the same as the body.
            responseBody = content;
        }
        catch (IOException ex)
        {
            setException(ex);
        }
        finally
        {
            // Closed from the outermost wrapper inward, and each close is kept quiet so one
            // failure does not skip the rest.
            BinaryUtil.closeQuietly(streamReader);
            BinaryUtil.closeQuietly(bis);
            BinaryUtil.closeQuietly(is);
        }
    }

    /**
     * Checks to see whether the exception represents a security error (security error meaning an error indicating a problem with connecting securely such as an invalid SSL certificate).
     * @param exception The {@link Throwable exception} we are checking.
     * @return True if the exception represents a security error, False otherwise.
     */
    private boolean isSecurityFailure(Throwable exception)
    {
        if (exception == null)
        {
            return false;
        }
        else if (exception instanceof GeneralSecurityException || exception instanceof SSLException)
        {
            return true;
        }
        else
        {
            return isSecurityFailure(exception.getCause());
        }
    }

    /**
     * Sets the HTTP method (GET or POST).
     * @param method The HTTP method to use.
     */
    public void setMethod(String method)
    {
        this.method = method;
    }

    /**
     * Sets the response body.
     * @param body The response body.
     */
    public void setResponseBody(Object body)
    {
        this.responseBody = body;
    }

    /**
     * Sets whether or not the response has been handled.
     * @param handled Whether or not it has been handled.
     */
    public void setHandled(boolean handled)
    {
        this.handled = handled;
    }

    /**
     * Sets the network info from the context.
     * @param context The context.
     */
    public void setNetworkInfo(Activity context)
    {
        NetworkInfo networkInfo = NetworkUtil.getActiveNetworkInfo(context);
        if(networkInfo != null)
        {
            // Without an active network the previous values stay, and those are null on a new
            // object.
            connectionStatus = networkInfo.getDetailedState().name();
            connectionType = networkInfo.getTypeName();
        }
    }
}
