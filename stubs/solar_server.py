#!/usr/bin/env python3
"""Stand-in for the solar server that the app talks to (SolarApi), to run the app here.

It is not the real server: it reads no inverter and sends no pushes. It answers every path that
the app calls from the JSON files in a data folder, which a run may edit while it runs (the
reading's age is the age of data/device.json), and keeps what the app posts (registered phones,
mute, push tests) in memory. It listens on 127.0.0.1 only.

    python3 stubs/solar_server.py --port 8787 --key demo [--data stubs/data]
"""
import argparse
import datetime
import json
import os
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

args = None
devices = {}  # push token -> the phone as the app registered it
push_tests = []


def now():
    return datetime.datetime.now().astimezone()


def data(name):
    with open(os.path.join(args.data, name), encoding="utf-8") as f:
        return json.load(f)


def device_resp(token):
    device = devices.get(token)
    return {"success": True, "device": device, "push": device is not None}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body=None, raw=None, kind="application/json"):
        payload = raw if raw is not None else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def route(self, method):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path.startswith("/app/"):
            # The APK of the published release, if one was put in the data folder.
            path = os.path.join(args.data, os.path.basename(url.path))
            if not os.path.isfile(path):
                return self.send(404, {"success": False})
            with open(path, "rb") as f:
                return self.send(200, raw=f.read(), kind="application/vnd.android.package-archive")
        if self.headers.get("X-App-Key") != args.key:
            return self.send(401, {"success": False, "error": "unauthorized"})
        key = (method, url.path)
        if key == ("GET", "/api/mobile/me"):
            return self.send(200, device_resp(query.get("token", [""])[0]))
        if key == ("POST", "/api/mobile/register"):
            req = self.body()
            old = devices.get(req["token"]) or {}
            devices[req["token"]] = {"name": req.get("name"), "model": req.get("model"), "appVersion": req.get("appVersion"),
                                     "mutedUntil": old.get("mutedUntil"), "registeredAt": now().isoformat()}
            return self.send(200, device_resp(req["token"]))
        if key == ("DELETE", "/api/mobile/device"):
            return self.send(200, {"success": devices.pop(self.body().get("token"), None) is not None})
        if key == ("POST", "/api/mobile/mute"):
            req = self.body()
            minutes = int(req.get("minutes", 0))
            device = devices.setdefault(req["token"], {})
            device["mutedUntil"] = (now() + datetime.timedelta(minutes=minutes)).isoformat() if minutes > 0 else None
            return self.send(200, device_resp(req["token"]))
        if key == ("POST", "/api/mobile/push/test"):
            # Recorded only: the stand-in can't reach FCM, so nothing is sent.
            push_tests.append(self.body())
            return self.send(200, {"success": True, "sent": 0, "scheduled": 0})
        if key == ("GET", "/api/mobile/alerts/history"):
            limit = int(query.get("limit", ["100"])[0])
            return self.send(200, {"success": True, "alerts": data("history.json")[:limit]})
        if key == ("GET", "/api/device"):
            reading = data("device.json")
            reading["ageSeconds"] = round(time.time() - os.path.getmtime(os.path.join(args.data, "device.json")), 1)
            reading["nextReadSeconds"] = 5
            return self.send(200, reading)
        if key == ("GET", "/api/forecast"):
            return self.send(200, data("forecast.json"))
        if key == ("GET", "/api/mobile/app/latest"):
            release = data("release.json")
            if release.get("url", "").startswith("/"):
                release["url"] = "http://%s%s" % (self.headers.get("Host"), release["url"])
            return self.send(200, release)
        return self.send(404, {"success": False})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_DELETE(self):
        self.route("DELETE")


def main():
    global args
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--key", required=True, help="the app key that X-App-Key must carry")
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("stand-in solar server on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
