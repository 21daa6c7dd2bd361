#!/usr/bin/env python3
"""Replacement for the SDK's ad server (outside code that can't be had here).

Serves https://ads.example and https://adx.ads.example on 127.0.0.1:443 with the SDK's own offer
protocol: a form POST of data (JSON {phead, vinfos}, xor'd with the secret, Base64, gzip, as
ISO-8859-1), pkey and sign (md5 hex of secret + JSON + secret); the answer is
{"res_status": {"req_id": n}, "body": gzip(Base64(xor(JSON, app key)))} whose JSON holds "offers".
Offers come from inventory.json by the request's placement (phead.pd), ad type (vinfos.vtype) and
service (serviceid=3 ads, 4 task ads); each answer gets its own req_id, and its tracking urls name
that req_id, the placement and the event. It serves the placeholder files of media/ (with ?cut, a
download that breaks off half way), and records each start report (/api/v2/start), tracking hit
(/track) and broken download, which GET /records lists as JSON.
"""
import base64, gzip, hashlib, http.server, json, os, ssl, sys, threading, urllib.parse
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
SECRET = b"YOUR_SECRET_KEY"
APP_KEY = b"APP_KEY_PLACEHOLDER"
HOST = "https://ads.example"

lock = threading.Lock()
records = []
req_ids = [0]


def xor(data, key):
    # the SDK xors the whole content once with every key byte in turn
    for k in key:
        data = bytes(b ^ k for b in data)
    return data


def decode_request(form):
    raw = form["data"][0].encode("latin-1")
    text = xor(base64.b64decode(gzip.decompress(raw)), SECRET).decode("utf-8")
    sign = hashlib.md5(SECRET + text.encode("utf-8") + SECRET).hexdigest()
    return text, sign == form.get("sign", [""])[0]


def encode_body(payload):
    return gzip.compress(base64.b64encode(xor(json.dumps(payload).encode("utf-8"), APP_KEY))).decode("latin-1")


def vast(ad, track, click):
    if "broken" in ad:
        return ad["broken"]
    events = "".join('<Tracking event="%s">%s</Tracking>' % (e, escape(track + e))
                     for e in ("start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
                               "mute", "unmute", "skip", "resume"))
    events += "".join('<Tracking event="progress" offset="%s">%s</Tracking>' % (o, escape(track + "progress&offset=" + o))
                      for o in ad.get("offsets", []))
    companion = ""
    if "cover" in ad:
        companion = ('<CompanionAds><Companion width="%d" height="%d"><StaticResource creativeType="image/png">%s</StaticResource>'
                     '<CompanionClickThrough>%s</CompanionClickThrough></Companion></CompanionAds>'
                     % (ad["cover"]["width"], ad["cover"]["height"], escape(HOST + "/media/" + ad["cover"]["file"]), escape(click)))
    return ('<VAST version="3.0"><Ad id="%s"><InLine><AdSystem>stub</AdSystem><AdTitle>%s</AdTitle>'
            '<Impression>%s</Impression><Error>%s</Error><Creatives><Creative><Linear><Duration>%s</Duration>'
            '<TrackingEvents>%s</TrackingEvents><VideoClicks><ClickThrough>%s</ClickThrough><ClickTracking>%s</ClickTracking></VideoClicks>'
            '<MediaFiles><MediaFile delivery="progressive" type="%s" width="%d" height="%d">%s</MediaFile></MediaFiles>'
            '</Linear></Creative>%s</Creatives></InLine></Ad></VAST>'
            % (ad["id"], escape(ad.get("title", "")), escape(track + "impression"), escape(track + "vast-error&code=[ERRORCODE]"),
               ad["duration"], events, escape(click), escape(track + "vast-click"), ad["type"], ad["width"], ad["height"],
               escape(HOST + "/media/" + ad["file"]), companion))


def offer(item, req_id, pid):
    track = "%s/track?req=%d&pid=%s&ev=" % (HOST, req_id, urllib.parse.quote(pid))
    out = {"pkgname": item.get("pkgname", ""), "deeplink_url": item.get("deeplink", ""),
           "thd_imp_cb_urls": [track + "show"], "thd_click_cb_urls": [track + "click"],
           "thd_deeplink_cb_urls": [track + "deeplink"], "thd_deeplink_fail_cb_urls": [track + "deeplink-fail&reason={reason}"],
           "thd_error_cb_urls": [track + "error&reason={reason}"]}
    if "html" in item:
        out["h5"] = {"html": item["html"].replace("{click}", item.get("click", ""))}
    if "landing" in item:
        out["landbody"] = {"html": item["landing"]}
    if "app" in item:
        out["app"] = dict(item["app"], icon=HOST + "/media/" + item["app"]["icon"])
    if "choice" in item:
        out["choice"] = {"w": 16, "h": 16, "icon": HOST + "/media/" + item["choice"], "fileurl": HOST + "/adchoice?pid=" + urllib.parse.quote(pid)}
    if "vast" in item:
        out["vast_content"] = vast(item["vast"], track, item.get("click", ""))
    return out


class Handler(http.server.BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json"):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def record(self, kind, query):
        with lock:
            records.append(dict({k: v[0] for k, v in query.items()}, kind=kind, host=self.headers.get("Host", "")))

    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        query = urllib.parse.parse_qs(url.query)
        if url.path in ("/track", "/api/v2/start"):
            self.record("track" if url.path == "/track" else "start", query)
            self.send(200, '{"code":0}')
        elif url.path == "/records":
            with lock:
                self.send(200, json.dumps(records))
        elif url.path.startswith("/media/") and os.path.isfile(os.path.join(HERE, "media", os.path.basename(url.path))):
            with open(os.path.join(HERE, "media", os.path.basename(url.path)), "rb") as f:
                data = f.read()
            if "cut" in query:
                # a download that breaks off: half of one chunk, then the connection closes
                self.record("cut", query)
                self.send_response(200)
                self.send_header("Transfer-Encoding", "chunked")
                self.end_headers()
                self.wfile.write(b"%x\r\n" % len(data) + data[:len(data) // 2])
            else:
                self.send(200, data, "video/mp4" if url.path.endswith(".mp4") else "image/png")
        else:
            self.send(404, '{"error":"not found"}')

    def do_POST(self):
        url = urllib.parse.urlparse(self.path)
        service = urllib.parse.parse_qs(url.query).get("serviceid", [""])[0]
        form = urllib.parse.parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8"))
        if url.path != "/api/v2/offers" or "data" not in form:
            return self.send(404, '{"error":"not found"}')
        try:
            text, signed = decode_request(form)
        except Exception as e:
            return self.send(400, json.dumps({"error": "bad data: %s" % e}))
        if not signed:
            return self.send(403, '{"error":"bad sign"}')
        request = json.loads(text)
        pid = str(request["phead"].get("pd", ""))
        ad_type = request["vinfos"].get("vtype")
        with open(os.path.join(HERE, "inventory.json")) as f:
            placement = json.load(f).get(pid, {})
        with lock:
            req_ids[0] += 1
            req_id = req_ids[0]
        items = [i for i in placement.get("offers", []) if i["adtype"] == ad_type and str(placement["service"]) == service]
        body = {"offers": [offer(i, req_id, pid) for i in items]}
        self.send(200, json.dumps({"res_status": {"req_id": req_id, "code": 0}, "body": encode_body(body)}))

    def log_message(self, fmt, *args):
        sys.stderr.write("adserver: " + (fmt % args) + "\n")


if __name__ == "__main__":
    server = http.server.ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("ADSERVER_PORT", "443"))), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("adserver ready", flush=True)
    server.serve_forever()
