#!/usr/bin/env python3
"""Stand-in for the provider's HTTPS scripts on talk.example (port 443), for runs and tests here.

rates.php answers the rate for the dialled number's longest prefix from rates.txt; pushid.php
stores the user's push token; pushmsg.php keeps a chat message for its target. Both POST scripts
check hsh, the MD5 of "user@domain;password;..." as the app makes it, against the stand-in account
(stubs/account) and answer 403 when it fails. What they store goes to stubs/run/*.txt.
"""
import hashlib
import http.server
import os
import ssl
import sys
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")


def account():
    acc = {}
    with open(os.path.join(HERE, "account")) as f:
        for line in f:
            if "=" in line and not line.startswith("#"):
                k, v = line.strip().split("=", 1)
                acc[k] = v
    return acc["STUB_USER"], acc["STUB_PASS"]


def rate(number):
    best = None
    with open(os.path.join(HERE, "rates.txt")) as f:
        for line in f:
            if line.startswith("#") or not line.strip():
                continue
            prefix, text = line.strip().split(" ", 1)
            if number.startswith(prefix) and (best is None or len(prefix) > len(best[0])):
                best = (prefix, text)
    return best


def field(q, name):
    return q.get(name, [""])[0]


def hash_ok(q, *parts):
    user, password = account()
    if field(q, "usr") != user:
        return False
    text = ";".join([field(q, "usr") + "@" + field(q, "dom"), password] + [field(q, p) for p in parts])
    return hashlib.md5(text.encode()).hexdigest() == field(q, "hsh")


class Handler(http.server.BaseHTTPRequestHandler):
    def answer(self, code, text=""):
        body = text.encode()
        self.send_response(code)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/appscript/rates/rates.php":
            return self.answer(404, "not found")
        q = parse_qs(url.query)
        user = field(q, "user")
        number = field(q, "target")
        if not number:
            return self.answer(200, "Account %s@%s: enter a number to see its rate" % (user, field(q, "domain")))
        found = rate(number)
        if found is None:
            return self.answer(200, "No rate for %s" % number)
        return self.answer(200, "Rate for %s (%s): %s" % (number, found[0], found[1]))

    def do_POST(self):
        length = int(self.headers.get("Content-Length", "0"))
        q = parse_qs(self.rfile.read(length).decode(), keep_blank_values=True)
        path = urlparse(self.path).path
        if path == "/appscript/pushid/pushid.php":
            if not hash_ok(q, "gcm"):
                return self.answer(403, "forbidden")
            line = "%s %s\n" % (field(q, "usr"), field(q, "gcm"))
            name = "pushid.txt"
        elif path == "/appscript/pushid/pushmsg.php":
            if not hash_ok(q, "trg", "msg"):
                return self.answer(403, "forbidden")
            line = "%s %s %s\n" % (field(q, "usr"), field(q, "trg"), field(q, "msg"))
            name = "pushmsg.txt"
        else:
            return self.answer(404, "not found")
        with open(os.path.join(RUN, name), "a") as f:
            f.write(line)
        return self.answer(200, "ok")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, "tls.crt"), os.path.join(HERE, "tls.key"))
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
