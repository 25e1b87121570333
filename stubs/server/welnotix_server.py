#!/usr/bin/env python3
"""Stand-in for the WelnoTix server, which cannot be had here: a plain HTTP server on 127.0.0.1
serving only the paths the app calls.

- Driver accounts (register, login, delete) are kept in memory while it runs.
- It is also the licence server: every access it answers refuses (not allowed), so the app stays
  locked. Settings and sync paths answer access denied.
- The update manifest (/updates/version.json) and its APK come from the folder given with
  --updates: version.json there gives versionCode, versionName, releaseNotes and apkUrl (default
  /updates/welnotix-latest.apk); sizeBytes and sha256 are computed from the APK file.

Usage: python3 stubs/server/welnotix_server.py --port 8787 --updates <folder>
(--port 0 picks a free port). It prints "listening on http://127.0.0.1:PORT" once ready, and logs
each request on stderr.
"""
import argparse
import hashlib
import json
import os
import secrets
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ACCOUNTS = {}  # e-mail -> {id, name, email, phone, password}
SESSIONS = {}  # token -> e-mail
DENIED_PATHS = ("/api/settings/save", "/api/settings/load", "/api/sync/push", "/api/sync/pull",
                "/api/sync/consolidate-shifts")


def refused_access():
    return {
        "allowed": False,
        "status": "expirado",
        "isLifetime": False,
        "expiresAtMs": int(time.time() * 1000) - 1000,
        "daysRemaining": 0,
        "message": "Seu acesso não está liberado. Fale com o suporte para ativar sua conta.",
    }


class Handler(BaseHTTPRequestHandler):
    updates_dir = None

    def answer(self, code, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def account(self):
        token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
        return ACCOUNTS.get(SESSIONS.get(token, ""))

    def signed_in(self, account):
        token = secrets.token_hex(16)
        SESSIONS[token] = account["email"]
        user = {k: account[k] for k in ("id", "name", "email", "phone")}
        return {"ok": True, "token": token, "user": user, "access": refused_access()}

    def do_POST(self):
        path = self.path.split("?")[0]
        if path == "/api/auth/register":
            b = self.body()
            email = str(b.get("email", "")).strip().lower()
            if email in ACCOUNTS:
                return self.answer(409, {"ok": False, "error": "Este e-mail já está cadastrado."})
            ACCOUNTS[email] = {"id": str(uuid.uuid4()), "name": b.get("name", ""), "email": email,
                               "phone": b.get("phone", ""), "password": b.get("password", "")}
            return self.answer(200, self.signed_in(ACCOUNTS[email]))
        if path == "/api/auth/login":
            b = self.body()
            account = ACCOUNTS.get(str(b.get("email", "")).strip().lower())
            if account is None or account["password"] != b.get("password"):
                return self.answer(401, {"ok": False, "error": "E-mail ou senha incorretos."})
            return self.answer(200, self.signed_in(account))
        self.denied_or_missing(path)

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/api/auth/driver/access":
            if self.account() is None:
                return self.answer(401, {"ok": False, "error": "Sessão inválida."})
            return self.answer(200, {"ok": True, "access": refused_access()})
        if path == "/updates/version.json":
            return self.update_manifest()
        if path.startswith("/updates/") and self.updates_dir:
            file = os.path.join(self.updates_dir, os.path.basename(path))
            if os.path.isfile(file):
                with open(file, "rb") as f:
                    return self.answer(200, f.read(), "application/vnd.android.package-archive")
        self.denied_or_missing(path)

    def do_DELETE(self):
        if self.path.split("?")[0] == "/api/auth/account":
            account = self.account()
            if account is None:
                return self.answer(404, {"ok": False, "error": "Conta não encontrada."})
            del ACCOUNTS[account["email"]]
            for token in [t for t, e in SESSIONS.items() if e == account["email"]]:
                del SESSIONS[token]
            return self.answer(200, {"ok": True})
        self.denied_or_missing(self.path)

    def denied_or_missing(self, path):
        if path in DENIED_PATHS:
            return self.answer(403, {"ok": False, "accessDenied": True, "error": "Acesso bloqueado ou expirado.",
                                     "access": refused_access()})
        self.answer(404, {"ok": False, "error": "Não encontrado."})

    def update_manifest(self):
        manifest_file = os.path.join(self.updates_dir or "", "version.json")
        if not self.updates_dir or not os.path.isfile(manifest_file):
            return self.answer(404, {"ok": False, "error": "Sem atualização publicada."})
        with open(manifest_file, encoding="utf-8") as f:
            manifest = json.load(f)
        manifest.setdefault("apkUrl", "/updates/welnotix-latest.apk")
        with open(os.path.join(self.updates_dir, os.path.basename(manifest["apkUrl"])), "rb") as f:
            apk = f.read()
        manifest["sizeBytes"] = len(apk)
        manifest["sha256"] = hashlib.sha256(apk).hexdigest()
        self.answer(200, manifest)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--updates", help="folder with version.json and the APK it names")
    args = parser.parse_args()
    Handler.updates_dir = args.updates
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
