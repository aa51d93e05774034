#!/usr/bin/env python3
"""Stand-in for the connectivity-check page that XrayTunnel.testConnection asks for
(http://connectivitycheck.gstatic.com/generate_204), which can't be had here.

Answers GET /generate_204 with HTTP 204 and anything else with 404. The system property
libv2ray.hosts (set in pom.xml) sends the core's traffic for that host here. The service's own
probe (https://www.gstatic.com/generate_204) is sent here too; it needs TLS, which this plain
server can't give, so that probe fails here.

Usage: server.py [port]   (default 18204)
"""
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 18204


class Probe(BaseHTTPRequestHandler):
    def do_GET(self):
        self.send_response(204 if self.path.split("?")[0] == "/generate_204" else 404)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Probe).serve_forever()
