"""NorneTra's engine: serves the app's web UI at 127.0.0.1:7474 and runs the background sync pass.

The app's Kotlin code calls start, is_up, last_error, background_sync_enabled and run_sync_once.
Settings and the last sync are JSON files in the app's files dir.
"""
import html
import json
import os
import threading
import time
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ADDRESS = ("127.0.0.1", 7474)
SETTINGS = "settings.json"
LAST_SYNC = "last_sync.json"
SYNC_BODY = "sync_body"
SYNC_TIMEOUT = 30

_lock = threading.Lock()
_thread = None
_server = None
_error = ""
_app = {}

PAGE = """<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>
<title>NorneTra</title><style>body{{margin:0;padding:24px;background:#1a1d23;color:#c9ccd1;
font-family:sans-serif;font-size:20px}}h1,a,button{{color:#e5a00d}}.m{{color:#6b7280}}
.e{{color:#e07a5f}}input,button{{font-size:20px}}</style>
<script>window.__ttaBack=function(){{{back}}};</script></head><body>{body}</body></html>"""


def _load(files_dir, name, default):
    try:
        with open(os.path.join(files_dir, name)) as f:
            return json.load(f)
    except FileNotFoundError:
        return default


def _save(files_dir, name, data):
    with open(os.path.join(files_dir, name), "w") as f:
        json.dump(data, f)


def _describe(e):
    return f"{type(e).__name__}: {e}"


def start(files_dir, version, sideloaded):
    """Serves the web UI from a background thread; raises when it cannot set up."""
    global _thread
    with _lock:
        if _thread and _thread.is_alive():
            return
        if not os.path.exists(os.path.join(files_dir, SETTINGS)):
            _save(files_dir, SETTINGS, {"background_sync": True, "sync_url": ""})
        _app.update(files_dir=files_dir, version=version, sideloaded=sideloaded)
        _thread = threading.Thread(target=_serve, name="tta-server", daemon=True)
        _thread.start()


def _serve():
    global _server, _error
    try:
        _server = ThreadingHTTPServer(ADDRESS, _Handler)
        _server.serve_forever()
    except Exception as e:
        _server, _error = None, _describe(e)


def is_up():
    return _server is not None


def last_error():
    return _error


def background_sync_enabled(files_dir):
    return _load(files_dir, SETTINGS, {}).get("background_sync", True)


def run_sync_once(files_dir):
    """One pass: True when it fetched the sync URL or had nothing to do, False to be retried."""
    settings = _load(files_dir, SETTINGS, {})
    url = settings.get("sync_url", "")
    if not settings.get("background_sync", True) or not url:
        return True
    record = {"time": time.strftime("%Y-%m-%d %H:%M")}
    try:
        with urllib.request.urlopen(url, timeout=SYNC_TIMEOUT) as response:
            body = response.read()
        with open(os.path.join(files_dir, SYNC_BODY), "wb") as f:
            f.write(body)
        record.update(ok=True, bytes=len(body))
    except OSError as e:
        record.update(ok=False, error=_describe(e))
    _save(files_dir, LAST_SYNC, record)
    return record["ok"]


def _home():
    last = _load(_app["files_dir"], LAST_SYNC, None)
    if not last:
        sync = "never"
    elif last["ok"]:
        sync = f"{last['time']}, ok, {last['bytes']} bytes"
    else:
        sync = f"{last['time']}, failed: {last['error']}"
    source = "sideloaded" if _app["sideloaded"] else "installed from the Play Store"
    return (f"<h1>NorneTra</h1><p>Version {html.escape(_app['version'])}, {source}</p>"
            f"<p class='m'>Last sync: {html.escape(sync)}</p><p><a href='/settings'>Settings</a></p>")


def _settings(sync, url, error=""):
    return (f"<h1>Settings</h1>{f'<p class=e>{error}</p>' if error else ''}"
            "<form method='post' action='/settings'><p><label><input type='checkbox' "
            f"name='background_sync'{' checked' if sync else ''}> Background sync</label></p>"
            f"<p><label>Sync URL <input name='sync_url' size='40' value='{html.escape(url)}'>"
            "</label></p><p><button>Save</button></p></form>")


class _Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/":
            self._page(_home(), "return false;")
        elif self.path == "/settings":
            settings = _load(_app["files_dir"], SETTINGS, {})
            self._page(_settings(settings.get("background_sync", True), settings.get("sync_url", "")))
        else:
            self.send_error(404)

    def do_POST(self):
        if self.path != "/settings":
            return self.send_error(404)
        length = int(self.headers.get("Content-Length", 0))
        form = urllib.parse.parse_qs(self.rfile.read(length).decode())
        sync, url = "background_sync" in form, form.get("sync_url", [""])[0].strip()
        parts = urllib.parse.urlsplit(url)
        if url and not (parts.scheme in ("http", "https") and parts.netloc):
            return self._page(_settings(sync, url, "Not a valid URL"))
        _save(_app["files_dir"], SETTINGS, {"background_sync": sync, "sync_url": url})
        self.send_response(303)
        self.send_header("Location", "/")
        self.end_headers()

    def _page(self, body, back="history.back();return true;"):
        data = PAGE.format(back=back, body=body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
