/*
 * Answers a request for /devicedesc.xml with a UPnP device description, the document that
 * SSDPService's LOCATION header points to. The XML is written line by line on each request from
 * values read through PropertyUtils. Empty display and player names fall back to the model name
 * and serial number. For any other path this handler writes nothing and does not mark the request
 * handled.
 */
package com.sollario.qjetty;

import android.text.TextUtils;
import android.util.Log;

import com.sollario.qjetty.apputils.PropertyUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ResourceHandler;

public class UpnpResourceHandler extends ResourceHandler {
	
	private static final String TAG = UpnpResourceHandler.class.getSimpleName();
	
	/**
	 * Compared with the path info after its leading slash is removed.
	 */
	private static final String STR_DEVICE_DESC_XML = "devicedesc.xml";

	@Override
	public void handle(String target, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// A path info of just "/" has length 1 and is skipped by the check below.
		String pathInfo = request.getPathInfo().trim();
                Log.v(TAG, "pathInfo:" + request.getPathInfo());
                Log.v(TAG, "contextPath:" + request.getContextPath());

                if (pathInfo.length() > 1) {
                        Log.v(TAG, "show substring:" + pathInfo.substring(1));
                        // An exact, case-sensitive match, so "/devicedesc.xml" is served and
                        // "/DeviceDesc.xml" is not.
                        if (pathInfo.substring(1).equals(STR_DEVICE_DESC_XML)) {
                                Log.v(TAG, "response device description");
                                response.setContentType("text/xml");
                                response.setStatus(HttpServletResponse.SC_OK);
                                PrintWriter writer = response.getWriter();

                                String serialNo = PropertyUtils.getSerialNo();
                                String modelName = PropertyUtils.getModelName();
                                String displayName = PropertyUtils.getDisplayName();
                                String playerName = PropertyUtils.getPlayerName();

                                // An empty display name is replaced by the model name, and an
                                // empty player name by the serial number, so modelDescription and
                                // friendlyName are never left blank by these fallbacks.
                                if (displayName.length() <= 0) {
                                        displayName = modelName;
                                }

                                if (playerName.length() <= 0) {
                                        playerName = serialNo;
                                }

                                // Marked handled before the body is written, so no later handler
                                // adds to this response.
                                baseRequest.setHandled(true);

                                writer.println("<root xmlns=\"urn:schemas-upnp-org:device-1-0\">");
                                writer.println("<specVersion>");
                                writer.println("<major>1</major>");
                                writer.println("<minor>0</minor>");
                                writer.println("</specVersion>");
                                // Port 8080 matches INT_JETTY_PORT in SSDPService, so URLBase and
                                // the SSDP LOCATION name the same server.
                                writer.println("<URLBase>http://"
                                                + PropertyUtils.getIPv4Address(null)
                                                + ":8080</URLBase>");
                                writer.println("<device>");
                                writer.println("<deviceType>urn:schemas-upnp-org:device:basic:1</deviceType>");
                                // htmlEncode escapes markup characters so user-set names stay
                                // valid XML text, e.g. "A&B" becomes "A&amp;B".
                                writer.println("<friendlyName>Open Standard Media Player ("
                                                + TextUtils.htmlEncode(playerName) + ")</friendlyName>");
                                writer.println("<manufacturer>"
                                                + PropertyUtils.getManufacturer()
                                                + "</manufacturer>");
                                writer.println("<manufacturerURL/>");
                                writer.println("<modelDescription>"
                                                + TextUtils.htmlEncode(displayName)
                                                + "</modelDescription>");
                                writer.println("<modelName>" + TextUtils.htmlEncode(modelName)
                                                + "</modelName>");
                                writer.println("<modelURL/>");
                                writer.println("<modelNumber>"
                                                + PropertyUtils.getFirmwareVersion()
                                                + "</modelNumber>");
                                writer.println("<serialNumber>" + serialNo
                                                + "</serialNumber>");
                                // The same UUID goes into the USN of SSDPService replies, which
                                // lets a control point match a discovery reply to this
                                // description.
                                writer.println("<UDN>uuid:"
                                                + PropertyUtils.getUUID()
                                                + "</UDN>");
                                writer.println("<UPC/>");
                                writer.println("<presentationURL/>");
                                writer.println("</device>");
                                writer.println("</root>");
                        }
                }
	
	}
	
}
