#!/usr/bin/env python3
"""Stand-in for the staff back end, which can't be had here: a small working replacement of the
routes in StaffApiService, with state in memory, seeded at start. Standard library only.
Run: python3 stubs/staff_backend.py [--port 8000]   (listens on 127.0.0.1)"""
import argparse, json, re, secrets, threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DEPARTMENTS = {"front_desk": "Front Desk", "housekeeping": "Housekeeping", "room_service": "Room Service"}
lock = threading.Lock()


def stamp(minutes_ago=0):
    return (datetime.now(timezone.utc) - timedelta(minutes=minutes_ago)).astimezone().isoformat(timespec="seconds")


def seed():
    staff = [
        dict(id=1, name="Maya Reyes", email="frontdesk@example.test", password="frontdesk123", department="front_desk",
             staff_role="manager", staff_role_label="Manager", can_view_all_departments=True),
        dict(id=2, name="Leo Tan", email="housekeeping@example.test", password="housekeeping123", department="housekeeping",
             staff_role="staff", staff_role_label="Staff", can_view_all_departments=False),
    ]
    calls = [
        dict(id=1, room_number="101", department="housekeeping", status="pending", guest_phone_number="+1 (555) 010-0123", initiated_at=stamp(5), answered_at=None),
        dict(id=2, room_number="204", department="front_desk", status="answered", guest_phone_number="555-0142", initiated_at=stamp(40), answered_at=stamp(38)),
        dict(id=3, room_number="310", department="housekeeping", status="logged", guest_phone_number="ext. 12", initiated_at=stamp(600), answered_at=None),
        dict(id=4, room_number="118", department="room_service", status="pending", guest_phone_number=None, initiated_at=stamp(15), answered_at=None),
    ]
    callbacks = [
        dict(id=1, room_number="205", department="housekeeping", mobile_number="0917 555 0199", status="pending", handled_by_name=None, handled_at=None, created_at=stamp(10)),
        dict(id=2, room_number="101", department="front_desk", mobile_number="+63 917 555 0100", status="handled", handled_by_name="Maya Reyes", handled_at=stamp(50), created_at=stamp(90)),
    ]
    requests = [
        dict(id=1, room_number="101", request_type="extra_towels", assigned_department="housekeeping", status="pending", message="Two more towels, please.", created_at=stamp(20)),
        dict(id=2, room_number="204", request_type="late_checkout", assigned_department="front_desk", status="in_progress", message="Until 2 PM", created_at=stamp(120)),
        dict(id=3, room_number="118", request_type="room_service_order", assigned_department="room_service", status="completed", message=None, created_at=stamp(200)),
    ]
    for row in calls + callbacks + staff:
        row["department_label"] = DEPARTMENTS[row["department"]]
    for row in requests:
        row["assigned_department_label"] = DEPARTMENTS[row["assigned_department"]]
    return {"staff": staff, "call-events": calls, "callbacks": callbacks, "requests": requests,
            "trashed": set(), "tokens": {}, "devices": {}}


db = seed()


def public(row):
    return {k: v for k, v in row.items() if k != "password"}


def visible(user, kind):
    key = "assigned_department" if kind == "requests" else "department"
    return [r for r in db[kind] if (kind, r["id"]) not in db["trashed"]
            and (user["can_view_all_departments"] or r[key] == user["department"])]


def with_label(call):
    return dict(call, status_label=call["status"].replace("_", " ").capitalize())


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return {}

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_DELETE(self):
        self.route("DELETE")

    def route(self, method):
        with lock:
            path = self.path.split("?")[0].rstrip("/")
            if method == "POST" and path == "/api/staff/login":
                return self.login(self.body())
            auth = self.headers.get("Authorization", "")
            user_id = db["tokens"].get(auth[7:]) if auth.startswith("Bearer ") else None
            if user_id is None:
                return self.send(401, {"message": "Unauthenticated."})
            user = next(s for s in db["staff"] if s["id"] == user_id)
            kind = path.removeprefix("/api/staff/")
            if method == "GET" and kind == "me":
                return self.send(200, {"success": True, "data": public(user)})
            if method == "GET" and kind in ("requests", "call-events", "callbacks"):
                rows = visible(user, kind)
                rows = [with_label(r) for r in rows] if kind == "call-events" else rows
                meta = {"current_page": 1, "last_page": 1, "per_page": 50, "total": len(rows)}
                return self.send(200, {"success": True, "data": rows, "meta": meta})
            if method == "POST" and kind == "logout":
                del db["tokens"][auth[7:]]
                print(f"signed out: {user['email']}", flush=True)
                return self.send(200, {"success": True, "message": "Logged out."})
            if kind == "device-tokens" and method in ("POST", "DELETE"):
                return self.device_token(user, method, self.body().get("token"))
            match = re.fullmatch(r"(call-events|callbacks)/(\d+)/([a-z-]+)", kind)
            if method == "POST" and match:
                return self.action(user, match.group(1), int(match.group(2)), match.group(3))
            self.send(404, {"success": False, "message": "Not found."})

    def login(self, body):
        email, password = (body.get("email") or "").strip(), body.get("password") or ""
        errors = {f: [f"The {f} field is required."] for f, v in (("email", email), ("password", password)) if not v}
        user = next((s for s in db["staff"] if s["email"] == email.lower()), None)
        if not errors and (user is None or user["password"] != password):
            errors = {"email": ["These credentials do not match our records."]}
        if errors:
            return self.send(422, {"success": False, "message": next(iter(errors.values()))[0], "errors": errors})
        token = secrets.token_hex(20)
        db["tokens"][token] = user["id"]
        print(f"signed in: {user['email']}", flush=True)
        self.send(200, {"success": True, "message": "Logged in.",
                        "data": {"token": token, "token_type": "Bearer", "user": public(user)}})

    def device_token(self, user, method, token):
        if not token:
            return self.send(422, {"success": False, "message": "The token field is required.",
                                   "errors": {"token": ["The token field is required."]}})
        tokens = db["devices"].setdefault(user["id"], set())
        if method == "POST":
            tokens.add(token)
        else:
            tokens.discard(token)
        print(f"device token {'added' if method == 'POST' else 'removed'} for {user['email']}: {token}", flush=True)
        self.send(200, {"success": True, "message": "Device token saved." if method == "POST" else "Device token removed."})

    def action(self, user, kind, row_id, verb):
        row = next((r for r in visible(user, kind) if r["id"] == row_id), None)
        if row is None:
            return self.send(404, {"success": False, "message": "Not found."})
        rule = {("call-events", "mark-answered"): ("pending", "Only a pending call can be marked answered."),
                ("call-events", "trash"): ("answered", "Only an answered call can be moved to Trash."),
                ("callbacks", "mark-handled"): ("pending", "This callback is already handled."),
                ("callbacks", "mark-pending"): ("handled", "This callback is already pending."),
                ("callbacks", "trash"): ("handled", "Only a handled callback can be moved to Trash.")}.get((kind, verb))
        if rule is None:
            return self.send(404, {"success": False, "message": "Not found."})
        if row["status"] != rule[0]:
            return self.send(422, {"success": False, "message": rule[1]})
        if verb == "trash":
            db["trashed"].add((kind, row_id))
            print(f"{kind} {row_id} moved to Trash by {user['email']}", flush=True)
            return self.send(200, {"success": True, "message": "Moved to Trash."})
        if verb == "mark-answered":
            row.update(status="answered", answered_at=stamp())
        elif verb == "mark-handled":
            row.update(status="handled", handled_by_name=user["name"], handled_at=stamp())
        else:
            row.update(status="pending", handled_by_name=None, handled_at=None)
        print(f"{kind} {row_id} is now {row['status']} ({user['email']})", flush=True)
        data = with_label(row) if kind == "call-events" else row
        self.send(200, {"success": True, "message": "Updated.", "data": data})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8000)
    port = parser.parse_args().port
    print(f"staff back-end stand-in on http://127.0.0.1:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
