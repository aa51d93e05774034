#!/usr/bin/env python3
"""Stand-in for the connectivity-check pages, which can't be had here: XrayTunnel.testConnection's
http://connectivitycheck.gstatic.com/generate_204 and the service's own probe,
https://www.gstatic.com/generate_204.

Answers GET /generate_204 with HTTP 204 and anything else with 404, in plain HTTP on one port and
in TLS on another, with the certificate and key that stubs/run.sh makes for www.gstatic.com when it
starts. The system property libv2ray.hosts (set in pom.xml) sends the core's traffic for those
hosts here.

Usage: server.py http-port https-port cert.pem key.pem
"""
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Probe(BaseHTTPRequestHandler):
    def do_GET(self):
        self.send_response(204 if self.path.split("?")[0] == "/generate_204" else 404)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    http_port, https_port, cert, key = int(sys.argv[1]), int(sys.argv[2]), sys.argv[3], sys.argv[4]
    tls = ThreadingHTTPServer(("127.0.0.1", https_port), Probe)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    tls.socket = context.wrap_socket(tls.socket, server_side=True)
    threading.Thread(target=tls.serve_forever, daemon=True).start()
    ThreadingHTTPServer(("127.0.0.1", http_port), Probe).serve_forever()
