#!/usr/bin/env python3
"""Stand-in for the key and support API at HnApi.BASE, which can't be had here.

Serves, over plain HTTP on this machine, the calls that com.cydetra.vpn.net.HnApi makes:
GET /api/mykey?key=K, POST /api/mykey/remove|rename|icon {key, id[, name|icon]} and
POST /api/support {text, contact, ...}. Keys and their devices come from keys.json and are
changed in memory; support reports are appended to a JSON-lines file. Errors answer with an
HTTP status and {"message": ...}, as HnApi reads them.

Usage: server.py [port] [reports-file]   (defaults 18443, target/support-reports.jsonl)
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 18443
REPORTS = sys.argv[2] if len(sys.argv) > 2 else "target/support-reports.jsonl"

with open(os.path.join(HERE, "keys.json"), encoding="utf-8") as f:
    KEYS = json.load(f)
LOCK = threading.Lock()
TICKETS = [0]


class Refusal(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def find_key(key):
    info = KEYS.get((key or "").strip().lower())
    if info is None:
        raise Refusal(404, "Ключ не найден.")
    return info


def find_device(info, device_id):
    for dev in info["devices"]:
        if dev["id"] == device_id:
            return dev
    raise Refusal(404, "Устройство не найдено.")


def remove(info, body):
    dev = find_device(info, body.get("id"))
    if info["swaps_left"] <= 0:
        raise Refusal(429, "Замены на сегодня закончились.")
    info["devices"].remove(dev)
    info["swaps_left"] -= 1


def rename(info, body):
    name = (body.get("name") or "").strip()
    if not name:
        raise Refusal(400, "Пустое имя.")
    find_device(info, body.get("id"))["name"] = name[:40]


def set_icon(info, body):
    find_device(info, body.get("id"))["icon"] = body.get("icon") or ""


CHANGES = {"/api/mykey/remove": remove, "/api/mykey/rename": rename, "/api/mykey/icon": set_icon}


def support(body):
    if len((body.get("text") or "").strip()) < 5 or "@" not in (body.get("contact") or ""):
        raise Refusal(400, "Нужны описание и почта.")
    TICKETS[0] += 1
    ticket = "T-%d" % TICKETS[0]
    os.makedirs(os.path.dirname(os.path.abspath(REPORTS)), exist_ok=True)
    with open(REPORTS, "a", encoding="utf-8") as out:
        out.write(json.dumps(dict(body, ticket=ticket), ensure_ascii=False) + "\n")
    return {"ok": True, "ticket": ticket}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, data):
        raw = json.dumps(data, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def handle_call(self, work):
        try:
            with LOCK:
                data = work()
            self.answer(200, data)
        except Refusal as e:
            self.answer(e.code, {"message": str(e)})
        except ValueError:
            self.answer(400, {"message": "Неверный запрос."})

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/api/mykey":
            return self.answer(404, {"message": "Нет такого адреса."})
        key = parse_qs(url.query).get("key", [""])[0]
        self.handle_call(lambda: find_key(key))

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length)
        path = urlparse(self.path).path

        def work():
            body = json.loads(raw or b"{}")
            if path == "/api/support":
                return support(body)
            if path not in CHANGES:
                raise Refusal(404, "Нет такого адреса.")
            info = find_key(body.get("key"))
            CHANGES[path](info, body)
            return info

        self.handle_call(work)

    def log_message(self, fmt, *args):
        sys.stderr.write("key-api: " + fmt % args + "\n")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
