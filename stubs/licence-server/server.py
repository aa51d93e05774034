#!/usr/bin/env python3
"""Stand-in for the licence server at LicenseConfig.HOST:PORT, which can't be had here.

It always refuses: every connection gets a plain-text HTTP 403 and is closed. No key is made and
no answer is signed, so LicenseClient's pinned TLS handshake fails and every check ends refused.

Usage: server.py [port]   (default 15443)
"""
import socketserver
import sys

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 15443
REFUSAL = b"HTTP/1.1 403 Forbidden\r\nContent-Length: 8\r\nConnection: close\r\n\r\nrefused\n"


class Refuse(socketserver.BaseRequestHandler):
    def handle(self):
        self.request.recv(4096)
        self.request.sendall(REFUSAL)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    Server(("127.0.0.1", PORT), Refuse).serve_forever()
