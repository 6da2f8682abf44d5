/*
 * Each request is resolved from its ticket to a ParcelFileDescriptor, and serveFile then sets the
 * status, Accept-Ranges, Content-Range, Content-Length and Content-Type headers and attaches the
 * file as the entity. The keep-alive attribute is computed only after every header is set, because
 * the reuse strategy decides from the finished response. A missing ticket, an unmapped ticket and
 * a descriptor that can't be opened all end in the same 404.
 */
package com.pelvaro.media.server;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.pelvaro.Log;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpDateGenerator;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Answers the loopback server's requests. The URL's ticket (what Utils.getRewrittenUri puts after
 * "&ticket=") names the file in UriDescriptorMapper; the file is sent whole or the byte range the
 * request asks for. An unknown ticket is answered 404. The processor adds no headers, so the
 * length, type and connection state are set here, and the "keepalive" attribute tells the Worker
 * whether to read another request on the connection.
 */
class HttpsHandler implements HttpRequestHandler {

	private static final String TAG = HttpsHandler.class.getName();
	/**
	 * Only a single range with an explicit start matches, such as "bytes=100-" or "bytes=100-199";
	 * a suffix range like "bytes=-500" or a list of ranges does not match, so the whole file is
	 * sent with 200.
	 */
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final ConnectionReuseStrategy mReuseStrategy;
	private final Context mContext;

	public HttpsHandler(ConnectionReuseStrategy reuseStrategy, Context context) {
		mReuseStrategy = reuseStrategy;
		mContext = context;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context)
			throws HttpException, IOException {
		HttpUtils.printHeaders(request);
		response.setHeader("Server", HttpConstants.MEDIA_SERVER);
		response.setHeader(HttpConstants.DATE, new HttpDateGenerator().getCurrentDate());

		String uri = request.getRequestLine().getUri();
		// Everything after the first TICKET marker up to the end of the URI is the lookup key, so
		// any parameter placed after the ticket becomes part of it.
		int ticketAt = uri.indexOf(HttpConstants.TICKET);
		UriDescriptorMapper.holder holder = (ticketAt < 0) ? null
				: UriDescriptorMapper.mapper.get(uri.substring(ticketAt + HttpConstants.TICKET.length()));
		ParcelFileDescriptor pfd = (holder == null) ? null
				: UriDescriptorMapper.getdescriptorFromUri(holder.uri, mContext);

		if (pfd == null) {
			Log.d(TAG, "No file for " + uri);
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			// An explicit zero length delimits the empty 404 body, so the reuse strategy can still
			// keep the connection open.
			response.setHeader("Content-Length", "0");
		} else {
			serveFile(request, response, holder, pfd);
		}
		context.setAttribute(HttpConstants.HTTP_CONN_KEEPALIVE,
				mReuseStrategy.keepAlive(response, context));
		HttpUtils.printHeaders(response);
	}

	private void serveFile(HttpRequest request, HttpResponse response,
			UriDescriptorMapper.holder holder, ParcelFileDescriptor pfd) throws IOException {
		ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
		long length = in.getChannel().size();
		long start = 0;
		// The end is inclusive: a 1000-byte file gives end 999, and an empty file gives end -1 and
		// so a count of 0.
		long end = length - 1;
		Header range = request.getFirstHeader("Range");
		Matcher matcher = (range == null) ? null : RANGE.matcher(range.getValue().trim());
		response.setHeader(HttpConstants.ACCEPT_RANGES, HttpConstants.ACCEPT_RANGES_BYTES);
		if (matcher != null && matcher.matches()) {
			start = Long.parseLong(matcher.group(1));
			if (matcher.group(2).length() > 0) {
				end = Math.min(end, Long.parseLong(matcher.group(2)));
			}
			if (start > end) {
				in.close();
				response.setStatusCode(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				response.setHeader(HttpConstants.CONTENT_RANGE, "bytes */" + length);
				response.setHeader("Content-Length", "0");
				return;
			}
			response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
			response.setHeader(HttpConstants.CONTENT_RANGE, "bytes " + start + "-" + end + "/" + length);
		} else {
			response.setStatusCode(HttpStatus.SC_OK);
		}
		long count = end - start + 1;
		response.setHeader("Content-Length", Long.toString(count));
		if (holder.type != null) {
			response.setHeader("Content-Type", holder.type);
		}
		// HEAD gets the same headers as GET, length included, but no entity, so the stream is
		// closed here.
		if (HttpConstants.HTTP_HEAD.equalsIgnoreCase(request.getRequestLine().getMethod())) {
			in.close();
			return;
		}
		in.getChannel().position(start);
		response.setEntity(new InputStreamEntity(in, count));
	}
}
