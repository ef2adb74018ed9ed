#!/usr/bin/env python3
"""Stand-in for the board server, which commands the TVs and is not rebuilt here.

It answers the calls that MainActivity makes, from the data file that a person edits (board.json:
devices with their name, headers, logo and rows; an offered update) and from its own state: the
pairing code it hands out to each hardware id, and the bindings. The data file is read on every call,
and each version is a digest of the content it covers, so an edit changes only the parts edited.
Admin calls of its own: /admin/bind?code=CODE&deviceId=ID and /admin/unbind?deviceId=ID.

    python3 stubs/board_server.py [--port 8080] [--data stubs/board.json]
"""
import argparse
import hashlib
import json
import os
import random
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

codes = {}     # hardware id -> the pairing code shown on it
bindings = {}  # hardware id -> the device id it is bound to
lock = threading.Lock()


def version(value):
    return hashlib.sha1(json.dumps(value, sort_keys=True, ensure_ascii=False).encode()).hexdigest()[:12]


class Board(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        with open(args.data, encoding="utf-8") as f:
            data = json.load(f)
        with lock:
            answer = self.answer(url.path.rstrip("/").split("/")[1:], query, data)
        if isinstance(answer, bytes):
            return self.send(200, answer, "application/vnd.android.package-archive")
        self.send(200 if answer else 404, json.dumps(answer or {"success": False}, ensure_ascii=False).encode())

    def answer(self, path, q, data):
        hw = q.get("hardwareId", "")
        if path[:2] == ["admin", "bind"]:
            owner = next((h for h, c in codes.items() if c == q.get("code")), None)
            if owner is None or q.get("deviceId") not in data["devices"]:
                return None
            bindings[owner] = q["deviceId"]
            return {"success": True, "hardwareId": owner}
        if path[:2] == ["admin", "unbind"]:
            for h in [h for h, d in bindings.items() if d == q.get("deviceId")]:
                del bindings[h]
                codes.pop(h, None)
            return {"success": True}
        if path == ["update.apk"]:
            with open(self.apk_path(data), "rb") as f:
                return f.read()
        if path[:2] != ["api", "tv"] or len(path) < 3:
            return None
        call = path[2]
        if call == "recover":
            bound = bindings.get(hw)
            return {"success": True, "deviceId": bound} if bound in data["devices"] else {"success": False}
        if call == "get_code":  # a TV that asks for a code holds no binding: it gets a new code
            bindings.pop(hw, None)
            codes.pop(hw, None)
            while hw not in codes:
                code = f"{random.randrange(10**6):06d}"
                if code not in codes.values():
                    codes[hw] = code
            return {"success": True, "code": codes[hw]}
        if call == "check_bind":
            bound = codes.get(hw) == q.get("code") and bindings.get(hw)
            return {"success": True, "deviceId": bound} if bound else {"success": False}
        if call == "update":
            offer = data.get("update")
            if not offer or offer["versionCode"] <= int(q.get("versionCode", "0")):
                return {"success": True, "hasUpdate": False}
            offer = {k: v for k, v in offer.items() if k != "apk"}
            offer["apkUrl"] = f"http://{self.headers['Host']}/update.apk"
            offer["apkSize"] = os.path.getsize(self.apk_path(data))
            return {"success": True, "hasUpdate": True, "data": offer}
        device_id = path[3] if len(path) > 3 else ""
        device = data["devices"].get(device_id)
        if device is None or device_id not in bindings.values():
            return {"success": False}
        settings = {"headers": device["headers"]}
        logo = {"logoUrl": device["logoUrl"]}
        if call == "device":
            return {"success": True, "data": {"deviceId": device_id, "deviceName": device["deviceName"]}}
        if call == "version":
            return {"success": True, "data": {
                "dataVersion": version(device), "scheduleVersion": version(device["schedules"]),
                "settingsVersion": version(settings), "logoVersion": version(logo),
                "deviceName": device["deviceName"]}}
        if call in ("settings-lite", "settings"):
            return {"success": True, "data": dict(settings, settingsVersion=version(settings))}
        if call == "logo":
            return {"success": True, "data": dict(logo, logoVersion=version(logo))}
        if call == "schedules":
            return {"success": True, "data": device["schedules"]}
        return None

    def apk_path(self, data):
        return os.path.join(os.path.dirname(os.path.abspath(args.data)), data["update"]["apk"])

    def send(self, status, body, kind="application/json; charset=utf-8"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(__file__), "board.json"))
    args = parser.parse_args()
    ThreadingHTTPServer(("127.0.0.1", args.port), Board).serve_forever()
