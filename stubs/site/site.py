#!/usr/bin/env python3
"""Stand-in for the media site and the downloader's release site (see README, "Stand-ins").

One HTTP server on 127.0.0.1 (standard library only). Its catalogue is catalogue.json beside this
file; each item's audio is made at start with ffmpeg, as M4A (AAC) and WebM (Opus). It answers:
  GET /search?q=WORDS[&page=N]  items whose title holds every word, PAGE_SIZE a page, as
                                {"items": [{"id", "title"}], "next": token or null}; a full page
                                gives the next page's token, as the site cannot tell more exist
  GET /info/ID                  the item with its formats and their direct URLs
  GET /media/FILE               the audio, with Range requests, at a bounded rate
  GET /release/latest           {"version", "url"} of the downloader's newest release
  GET /release/adl-VERSION.zip  that release: the downloader program and the site's address
Usage: site.py [--port 8765] [--media DIR] [--rate BYTES_PER_SECOND]
"""
import argparse
import io
import json
import os
import re
import subprocess
import sys
import tempfile
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
PAGE_SIZE = 5
RELEASE_VERSION = "2026.12.01"
FORMATS = [
    {"format_id": "140", "ext": "m4a", "acodec": "mp4a.40.2", "abr": 128, "codec": ["-c:a", "aac", "-b:a", "128k"]},
    {"format_id": "251", "ext": "webm", "acodec": "opus", "abr": 96, "codec": ["-c:a", "libopus", "-b:a", "96k"]},
]


def make_media(catalogue, media_dir):
    os.makedirs(media_dir, exist_ok=True)
    for item in catalogue:
        for fmt in FORMATS:
            path = os.path.join(media_dir, "%s.%s" % (item["id"], fmt["ext"]))
            if not os.path.exists(path):
                source = "sine=frequency=%d:duration=%d" % (item["tone"], item["seconds"])
                subprocess.run(["ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi", "-i", source]
                               + fmt["codec"] + [path + ".part." + fmt["ext"]], check=True)
                os.replace(path + ".part." + fmt["ext"], path)


def make_release(base_url):
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w") as release:
        release.write(os.path.join(HERE, "..", "downloader", "adl"), "adl")
        release.writestr("site.txt", base_url + "\n")
    return out.getvalue()


class Site(BaseHTTPRequestHandler):
    catalogue = []
    media_dir = ""
    rate = 0
    release = b""

    def log_message(self, fmt, *args):
        sys.stderr.write("site: " + fmt % args + "\n")

    def base_url(self):
        return "http://%s:%d" % self.server.server_address[:2]

    def send_json(self, value, status=200):
        body = json.dumps(value).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        path = url.path
        if path == "/search":
            self.search(query.get("q", [""])[0], query.get("page", ["1"])[0])
        elif path.startswith("/info/"):
            self.info(path[len("/info/"):])
        elif path.startswith("/media/"):
            self.media(os.path.basename(path))
        elif path == "/release/latest":
            self.send_json({"version": RELEASE_VERSION,
                            "url": "%s/release/adl-%s.zip" % (self.base_url(), RELEASE_VERSION)})
        elif path == "/release/adl-%s.zip" % RELEASE_VERSION:
            self.send_response(200)
            self.send_header("Content-Type", "application/zip")
            self.send_header("Content-Length", str(len(self.release)))
            self.end_headers()
            self.wfile.write(self.release)
        else:
            self.send_json({"error": "not found"}, 404)

    def search(self, words, page):
        if not page.isdigit() or int(page) < 1:
            self.send_json({"error": "bad page"}, 400)
            return
        words = words.lower().split()
        found = [item for item in self.catalogue if words and all(w in item["title"].lower() for w in words)]
        start = (int(page) - 1) * PAGE_SIZE
        items = found[start:start + PAGE_SIZE]
        self.send_json({"items": [{"id": i["id"], "title": i["title"]} for i in items],
                        "next": str(int(page) + 1) if len(items) == PAGE_SIZE else None})

    def info(self, item_id):
        item = next((i for i in self.catalogue if i["id"] == item_id), None)
        if item is None:
            self.send_json({"error": "no such item: " + item_id}, 404)
            return
        formats = []
        for fmt in FORMATS:
            name = "%s.%s" % (item_id, fmt["ext"])
            formats.append({"format_id": fmt["format_id"], "ext": fmt["ext"], "acodec": fmt["acodec"],
                            "vcodec": "none", "abr": fmt["abr"], "protocol": "http",
                            "filesize": os.path.getsize(os.path.join(self.media_dir, name)),
                            "url": "%s/media/%s" % (self.base_url(), name)})
        self.send_json({"id": item_id, "title": item["title"], "duration": item["seconds"], "formats": formats})

    def media(self, name):
        path = os.path.join(self.media_dir, name)
        if not os.path.isfile(path):
            self.send_json({"error": "not found"}, 404)
            return
        size = os.path.getsize(path)
        start, end = 0, size - 1
        match = re.match(r"bytes=(\d*)-(\d*)$", self.headers.get("Range", ""))
        if match and (match.group(1) or match.group(2)):
            if match.group(1):
                start = int(match.group(1))
                end = min(int(match.group(2)), size - 1) if match.group(2) else size - 1
            else:
                start = max(0, size - int(match.group(2)))
            if start > end:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % size)
                self.end_headers()
                return
            self.send_response(206)
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
        else:
            self.send_response(200)
        self.send_header("Content-Type", "audio/mp4" if name.endswith(".m4a") else "audio/webm")
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(end - start + 1))
        self.end_headers()
        with open(path, "rb") as f:
            f.seek(start)
            left = end - start + 1
            while left > 0:
                chunk = f.read(min(16384, left))
                if not chunk:
                    break
                try:
                    self.wfile.write(chunk)
                except (BrokenPipeError, ConnectionResetError):
                    return
                left -= len(chunk)
                if self.rate:
                    time.sleep(len(chunk) / self.rate)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--media", default=os.path.join(tempfile.gettempdir(), "site-stand-in-media"))
    parser.add_argument("--rate", type=int, default=256 * 1024)
    args = parser.parse_args()
    with open(os.path.join(HERE, "catalogue.json")) as f:
        Site.catalogue = json.load(f)
    make_media(Site.catalogue, args.media)
    Site.media_dir = args.media
    Site.rate = args.rate
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Site)
    Site.release = make_release("http://127.0.0.1:%d" % args.port)
    print("site: serving on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
