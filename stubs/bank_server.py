"""Stand-in for the bank's server: the two tracking calls of /mobile-api that the app makes,
each customer's choice kept in memory. Run: python3 stubs/bank_server.py [PORT] (default 8080)."""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

choices = {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("content-type", "application/json")
        self.send_header("content-length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def tracking(self, customer_id, categories=None):
        if not customer_id:
            return self.answer(400, {"detail": "customer_id is required"})
        if categories is not None:
            choices[customer_id] = {"analytics": bool(categories.get("analytics")),
                                    "marketing": bool(categories.get("marketing"))}
        prefs = dict(choices.get(customer_id, {"analytics": False, "marketing": False}), functional=True)
        self.answer(200, {"preferences": prefs})

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/mobile-api/tracking":
            return self.answer(404, {"detail": "not found: " + url.path})
        self.tracking(parse_qs(url.query).get("customer_id", [""])[0])

    def do_PUT(self):
        if self.path != "/mobile-api/tracking":
            return self.answer(404, {"detail": "not found: " + self.path})
        body = json.loads(self.rfile.read(int(self.headers.get("content-length", 0))) or b"{}")
        self.tracking(body.get("customer_id"), body.get("categories") or {})


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
