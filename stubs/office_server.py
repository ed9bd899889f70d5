#!/usr/bin/env python3
"""Stand-in for the office server, which can't be had here: GET /sys/index.php?mode=getconfig
answers JSON of the version and name it is started with; other paths answer a plain page.

Usage: python3 stubs/office_server.py PORT VERSION NAME
"""
import html
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

port, version, name = int(sys.argv[1]), sys.argv[2], sys.argv[3]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/sys/index.php" and parse_qs(url.query).get("mode") == ["getconfig"]:
            body, kind = json.dumps({"version": version, "name": name}), "application/json"
        else:
            body, kind = "<html><body><h1>%s</h1></body></html>" % html.escape(name), "text/html"
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


HTTPServer(("127.0.0.1", port), Handler).serve_forever()
