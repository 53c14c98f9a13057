#!/usr/bin/env python3
"""Stand-in for the agency web service and for the portal that gives a device its web-service
address, neither of which can be had here. It answers from ws_data.json beside it:

  GET  /ws/AddPostJson.aspx?Action=...   the JSON lookups (the portal's GetWsByIMEI among them)
  POST /ws/addpost.asmx                  SOAP 1.1 (namespace http://tempuri.org/): AddNewPost2,
                                         UploadFile, AddNewRemovalCost, UpdatePostTotal, AddTrackLog

What the SOAP calls send is kept in memory (posts, cost lines, track-log rows); each uploaded
image is decoded and saved in the folder <log>.files. Every call it accepts is written to the log
file as one JSON line.

Usage: python3 stubs/ws_stub.py PORT LOGFILE      (listens on 127.0.0.1 only)
"""
import base64
import json
import os
import sys
import threading
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

NS = "http://tempuri.org/"
SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/"
DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "ws_data.json")))

lock = threading.Lock()
posts = {}
post_costs = {}
tracklogs = []


def lookup(action, q, base):
    """The reply to one JSON action, chosen by its parameters."""
    user_agencies = DATA["users"].get(q.get("UserName", ""), {})
    agency, city = q.get("Agency", ""), q.get("City", "")
    if action == "GetWsByIMEI":
        return [{"WSUrl": base}] if q.get("IMEI") in DATA["devices"] else []
    if action == "GetUserByIMEI":
        return [{"UserName": u} for u in DATA["devices"].get(q.get("IMEI", ""), [])]
    if action == "GetUserAllAgencyCode":
        return [{"AgencyCode": a, "Agency": DATA["agencies"][a]} for a in user_agencies]
    if action == "GetUserCityByAgencyList":
        return [{"CityCode": c, "CityName": DATA["cities"][agency][c]} for c in user_agencies.get(agency, [])]
    if action == "GetRemovalCostByCity":
        return DATA["costs"].get(agency, {}).get(city, [])
    if action == "GetRemovalUnitList":
        return DATA["units"].get(q.get("RemovalTypeID", ""), [])
    if action == "ReportingDistrict":
        return DATA["districts"].get(agency, {}).get(city, [])
    if action == "GetAgencyCity":
        flag = DATA["tracklog"].get(agency, {}).get(city)
        return [] if flag is None else [{"IsTrackLog": flag}]
    if action == "GetCommonAddressList":
        return DATA["commonaddresses"].get(agency, [])
    if action == "GetOpenWOList":
        if agency not in user_agencies:
            return []
        with lock:
            return [wo for wo in DATA["openwos"].get(agency, []) if wo["PostID"] not in posts]
    if action in DATA["lists"]:
        return DATA["lists"][action]
    return None


def soap(method, p, files_dir):
    """Keeps what one SOAP call sends and gives its result text, or raises ValueError."""
    with lock:
        if method == "AddNewPost2":
            posts[p["postid"]] = p
            return "true"
        if method == "UploadFile":
            os.makedirs(files_dir, exist_ok=True)
            name = "%s_%s" % (p["postID"], os.path.basename(p.get("fileName") or "image.jpg"))
            with open(os.path.join(files_dir, name), "wb") as f:
                f.write(base64.b64decode(p.pop("f")))
            p["saved"] = os.path.join(files_dir, name)
            return name
        if method == "AddNewRemovalCost":
            post_costs.setdefault(p["postid"], []).append(p)
            return "true"
        if method == "UpdatePostTotal":
            total = sum(float(c["cost"]) * float(c["hour"]) for c in post_costs.get(p["postid"], []))
            return repr(total)
        if method == "AddTrackLog":
            tracklogs.append(p)
            return "true"
    raise ValueError("Unknown method " + method)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def record(self, entry):
        with lock, open(self.server.log, "a") as log:
            log.write(json.dumps(entry) + "\n")

    def reply(self, status, body, ctype):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        base = "http://127.0.0.1:%d" % self.server.server_port
        answer = lookup(q.get("Action"), q, base) if url.path.lower() == "/ws/addpostjson.aspx" else None
        if answer is None:
            return self.reply(404, "Not found", "text/plain")
        self.record({"call": q.get("Action"), "params": q})
        self.reply(200, json.dumps(answer), "application/json; charset=utf-8")

    def do_POST(self):
        if urlparse(self.path).path.lower() != "/ws/addpost.asmx":
            return self.reply(404, "Not found", "text/plain")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            request = ET.fromstring(body).find("{%s}Body" % SOAP_NS)[0]
            method = request.tag.split("}")[-1]
            params = {child.tag.split("}")[-1]: child.text or "" for child in request}
            result = soap(method, params, self.server.log + ".files")
        except Exception as ex:
            fault = ('<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="%s"><soap:Body>'
                     '<soap:Fault><faultcode>soap:Server</faultcode><faultstring>%s</faultstring>'
                     '</soap:Fault></soap:Body></soap:Envelope>') % (SOAP_NS, escape(str(ex)))
            return self.reply(500, fault, "text/xml; charset=utf-8")
        self.record({"call": method, "soapaction": self.headers.get("SOAPAction"), "params": params})
        self.reply(200, ('<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="%s"><soap:Body>'
                         '<%sResponse xmlns="%s"><%sResult>%s</%sResult></%sResponse></soap:Body></soap:Envelope>')
                   % (SOAP_NS, method, NS, method, escape(result), method, method), "text/xml; charset=utf-8")


def escape(text):
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.log = sys.argv[2]
    print("ws_stub listening on 127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
