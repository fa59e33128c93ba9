/*
 * Turns an HTTP response body into an XmlResponse. The fault number starts from the status code,
 * the raw text is kept, and a non-empty body is parsed into a DOM document. A successful parse
 * resets the fault number to 0, so a non-200 status keeps 4114 only when the body is empty or
 * fails to parse; parse failures give 4116. For command 3012, the text of the first Status element
 * replaces the data string.
 */
package xmlresponse;

import android.text.TextUtils;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.http.ResponseParser;
import app.command.CommandResult;
import app.command.XmlResponse;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NvtXmlRspHandler implements ResponseParser {
    private DocumentBuilder  builder;

    public NvtXmlRspHandler() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // If factory setup fails, the exception is only printed and builder stays null. Every
            // later parse then throws inside the try block and ends with 4116.
            builder = factory.newDocumentBuilder();
            // 不加载外部实体
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public CommandResult parse(String response, int code) {
        XmlResponse res = new XmlResponse();
        if (code != HttpURLConnection.HTTP_OK) {
            VLog.e("NVTRawRspHandler", "http getResponseCode():" + code);
            res.faultNo = 4114;
        } else {
            res.faultNo = 0;
        }
        // 先记录原始数据
        res.dataStr = response;
        if (TextUtils.isEmpty(response)) {
            return res;
        }
        ByteArrayInputStream bInFile = null;
        try {
            // Any failure from here on, including malformed XML, sets 4116 and leaves dataStr as
            // the raw body.
            bInFile = new ByteArrayInputStream(res.dataStr.getBytes("utf8"));
            res.document = builder.parse(bInFile);
            NodeList cmdNodeLst = res.document.getElementsByTagName("Cmd");
            // 命令3012时以Status节点内容作为数据
            if (cmdNodeLst.getLength() > 0 && cmdNodeLst.item(0).getTextContent().equals("3012")) {
                res.faultNo = 0;
                NodeList statusNodeLst = res.document.getElementsByTagName("Status");
                // Without a Status element, dataStr keeps the raw body.
                if (statusNodeLst.getLength() > 0) {
                    String statusStr = statusNodeLst.item(0).getTextContent();
                    res.dataStr = statusStr;
                }
            } else {
                res.faultNo = 0;
            }
        } catch (Exception e) {
            res.faultNo = 4116;
            VLog.e("NVTRawRspHandler", e);
        } finally {
            IoUtils.closeSilently(bInFile);
        }
        return res;
    }
}
