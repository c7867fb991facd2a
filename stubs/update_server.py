#!/usr/bin/env python3
"""Stand-in update server (stub, not the real update service): serves the app's update manifest and APK
on 127.0.0.1 for runs and tests here.

  GET /update.json  {versionCode, versionName, url, notes, sha256, sizeBytes}; sha256 and sizeBytes are
                    computed from the APK given on the command line when the server starts
  GET /app.apk      the APK's bytes as they are on disk at request time

Usage: python3 stubs/update_server.py --apk FILE [--version-code 2] [--version-name 2.0]
                                       [--notes TEXT] [--port 0]
It prints "PORT <n>" once listening; point the app at it with the system property
torbevel.updateManifestUrl=http://127.0.0.1:<n>/update.json
"""
import argparse
import hashlib
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--apk", required=True)
    p.add_argument("--version-code", type=int, default=2)
    p.add_argument("--version-name", default="2.0")
    p.add_argument("--notes", default="")
    p.add_argument("--port", type=int, default=0)
    args = p.parse_args()

    with open(args.apk, "rb") as f:
        data = f.read()
    sha = hashlib.sha256(data).hexdigest()

    class Handler(BaseHTTPRequestHandler):
        def _send(self, body, mime):
            self.send_response(200)
            self.send_header("Content-Type", mime)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            if self.path == "/update.json":
                manifest = {
                    "versionCode": args.version_code,
                    "versionName": args.version_name,
                    "url": "http://127.0.0.1:%d/app.apk" % self.server.server_port,
                    "notes": args.notes,
                    "sha256": sha,
                    "sizeBytes": len(data),
                }
                self._send(json.dumps(manifest, ensure_ascii=False).encode("utf-8"), "application/json")
            elif self.path == "/app.apk":
                with open(args.apk, "rb") as f:
                    self._send(f.read(), "application/vnd.android.package-archive")
            else:
                self.send_error(404)

        def log_message(self, *a):
            pass

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("PORT %d" % server.server_port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
