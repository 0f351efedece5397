#!/usr/bin/env python3
"""Stand-in for the app's Supabase project, which can't be had here: PostgREST at /rest/v1/<table>
and the edge function /functions/v1/driver-response, with rows in memory and a log line a request.

Usage: python3 stubs/supabase.py [port, 54321] [apikey, stand-in-key]
"""
import json
import sys
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 54321
KEY = sys.argv[2] if len(sys.argv) > 2 else "stand-in-key"
OPTIONS = ("select", "order", "limit", "on_conflict")
tables = {}


def now():
    return datetime.now(timezone.utc).isoformat()


def matches(row, filters):
    """PostgREST filters: col=eq.v and col=in.(a,b)."""
    for column, test in filters:
        op, _, value = test.partition(".")
        cell = str(row.get(column))
        if op == "eq" and cell != value or op == "in" and cell not in value.strip("()").split(","):
            return False
    return True


def driver_response(body):
    trip = next((t for t in tables.get("trips", []) if t.get("id") == body.get("trip_id")), None)
    if trip is None:
        return 404, {"error": "trip not found"}
    if trip.get("status") != "offered":
        return 409, {"error": "trip is no longer offered"}
    trip.update(status="accepted" if body.get("accept") else "declined", updated_at=now())
    return 200, trip


class Handler(BaseHTTPRequestHandler):
    def handle_request(self):
        url = urlsplit(self.path)
        self.body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or "null")
        if self.headers.get("apikey") != KEY or not self.headers.get("Authorization", "").startswith("Bearer "):
            return self.reply(401, {"message": "invalid apikey or missing token"})
        if url.path == "/functions/v1/driver-response" and self.command == "POST":
            return self.reply(*driver_response(self.body))
        if not url.path.startswith("/rest/v1/"):
            return self.reply(404, {"message": "not found"})
        rows = tables.setdefault(url.path[len("/rest/v1/"):], [])
        params = parse_qsl(url.query)
        option = {k: v for k, v in params if k in OPTIONS}
        filters = [(k, v) for k, v in params if k not in OPTIONS]
        if self.command == "GET":
            found = [row for row in rows if matches(row, filters)]
            if "order" in option:
                column, _, direction = option["order"].partition(".")
                found.sort(key=lambda row: str(row.get(column)), reverse=direction == "desc")
            found = found[: int(option.get("limit", len(found)))]
            if option.get("select", "*") != "*":
                found = [{c: row.get(c) for c in option["select"].split(",")} for row in found]
            return self.reply(200, found)
        if self.command == "POST":
            key = option.get("on_conflict")
            merge = key and "merge-duplicates" in self.headers.get("Prefer", "")
            old = next((row for row in rows if merge and row.get(key) == self.body.get(key)), None)
            if old:
                old.update(self.body)
            else:
                rows.append({"created_at": now(), "updated_at": now(), **self.body})
            return self.reply(201)
        for row in rows:
            if matches(row, filters):
                row.update(self.body)
        return self.reply(204)

    do_GET = do_POST = do_PATCH = handle_request

    def reply(self, code, answer=None):
        data = b"" if answer is None else json.dumps(answer).encode()
        print(self.command, self.path, json.dumps(self.body) if self.body is not None else "", "->", code, flush=True)
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    print(f"Supabase stand-in on http://127.0.0.1:{PORT}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
