#!/usr/bin/env python3
"""Stand-in for the site's server, which can't be had here (not the real site).

Serves, on loopback, what the app asks of DOMINIO, from the catalog in catalog.json beside it:
  POST /wp-json/appgva/v2/getUpdates  form field version = Base64 of [{"ID", "post_modified"}, ...];
                                      answers {"update": {...}, "delete": {...}} computed from it
  GET  /images/NAME                   the thumbnail files in images/, with Content-Length
  GET  /?s=QUERY&lang=LANG            HTML list of links to that language's entries matching QUERY
  GET  any entry's url                a plain HTML page for that entry
Entry URLs and images in catalog.json are paths; answers make them absolute on the request's Host.

Usage: python3 stubs/server.py [PORT]   (or PORT=... ; default 8765, as R.string.DOMINIO)
"""
import base64
import html
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def load_catalog():
    with open(os.path.join(HERE, "catalog.json"), encoding="utf-8") as f:
        return json.load(f)


def absolute(base, path):
    return path if path.startswith("http") else base + path


def updates(catalog, client, base):
    """Entries the client lacks or holds older, and the client's IDs that the catalog no longer has."""
    held = {int(item["ID"]): int(item["post_modified"]) for item in client}
    posts = {post["ID"]: post for post in catalog["posts"]}
    update = {}
    for post_id, post in posts.items():
        if post_id not in held or held[post_id] < post["post_modified"]:
            entry = dict(post, url=absolute(base, post["url"]),
                         image=[absolute(base, image) for image in post["image"]])
            update[str(post_id)] = entry
    delete = {str(post_id): {"ID": post_id} for post_id in held if post_id not in posts}
    return {"update": update, "delete": delete}


def page(title, body):
    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head>"
            "<body><h1>%s</h1>%s</body></html>" % (html.escape(title), html.escape(title), body))


class Handler(BaseHTTPRequestHandler):

    def base(self):
        return "http://" + self.headers.get("Host", "localhost:%d" % self.server.server_port)

    def send(self, status, content_type, data):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if urlsplit(self.path).path != "/wp-json/appgva/v2/getUpdates":
            return self.send(404, "text/plain", b"not found")
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        try:
            version = form["version"][0]
            client = json.loads(base64.b64decode(version + "=" * (-len(version) % 4)))
        except (KeyError, ValueError):
            return self.send(400, "text/plain", b"bad version")
        answer = updates(load_catalog(), client, self.base())
        self.send(200, "application/json", json.dumps(answer, ensure_ascii=False).encode())

    def do_GET(self):
        url = urlsplit(self.path)
        catalog = load_catalog()
        if url.path.startswith("/images/"):
            name = os.path.basename(url.path)
            path = os.path.join(HERE, "images", name)
            if not os.path.isfile(path):
                return self.send(404, "text/plain", b"not found")
            with open(path, "rb") as f:
                return self.send(200, "image/png", f.read())
        query = parse_qs(url.query, keep_blank_values=True)
        if url.path == "/" and "lang" in query:
            words = query.get("s", [""])[0].lower()
            menu = catalog["menus"].get(query.get("lang", ["es"])[0])
            links = "".join("<li><a href=\"%s\">%s</a></li>" % (html.escape(absolute(self.base(), p["url"])),
                                                               html.escape(p["title"]))
                            for p in catalog["posts"]
                            if p["idMenu"] == menu and words in p["title"].lower())
            return self.send(200, "text/html; charset=utf-8", page(query.get("s", [""])[0], "<ul>%s</ul>" % links).encode())
        for post in catalog["posts"]:
            if post["url"] == url.path:
                return self.send(200, "text/html; charset=utf-8", page(post["title"], "").encode())
        self.send(404, "text/html; charset=utf-8", page("404", "").encode())


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("PORT", "8765"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("catalog stand-in on http://localhost:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
