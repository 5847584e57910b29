#!/usr/bin/env python3
# Stand-in for the central server that the desktop program talks to over REST, for local runs and
# tests. It is not the real server: it holds one dealer (code D001) and its reference data, answers
# the endpoints of app/rest/RestService.java on --port and the smart-server order API on --smart-port.
# Standard library only; listens on 127.0.0.1.
#
#   python3 stubs/server.py [--port 8080] [--smart-port 8081] [--data DIR] [--new-version X]
#
# Without --data everything lives in memory, seeded at start. With --data DIR the state (dealer,
# terminals, uploaded rows, invoices sent to WMS, orders) is kept in DIR/server-state.json and may be
# edited while the server is stopped; DIR/new-version announces a newer version (read on each request,
# --new-version wins), and DIR/versions/<versionCode>.zip is served as that version's package.
import argparse
import base64
import hashlib
import hmac
import io
import json
import os
import re
import threading
import time
import uuid
import zipfile
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
HEADER = "X-Dealer-Code"  # value of the config key `header`; HTTP header names match case-insensitively
STATUS = ["CREATED", "ACTIVE", "DELETED", "PASSIVE", "UPDATED"]  # EntityStatus ordinals
B = ["sid", "created", "updated", "status"]
# Server tables in TableName.serverSide() order, columns as CopyService imports them.
SERVER_COLS = {
    "currency": B + ["code", "description", "current", "front"],
    "currency_rate": B + ["from_currency_sid", "to_currency_sid", "rate", "date"],
    "unit": B + ["name", "symbol"],
    "segment": B + ["name"],
    "product_group": B + ["name", "parent_sid", "info"],
    "product": B + ["name", "group_sid", "base_unit_sid", "alternate_unit_sid", "base_unit_val", "alternate_unit_val",
                    "access_to_return_product", "restriction_period", "segment_sid"],
    "product_rate": B + ["date", "product_sid", "rate", "currency_sid", "alt_currency_sid"],
    "product_discount": B + ["fromdate", "todate", "product_sid", "discountpercentages"],
    "price_discount": B + ["fromdate", "todate", "product_sid", "price_discount"],
    "region": B + ["name", "parent_sid", "type"],
    "serias": B + ["name", "parent_sid"],
    "dealer": B + ["name", "dealer_code", "currency_sid", "limitunsynced", "appversion", "access_to_return_product",
                   "last_synced_date"],
    "dealer_segment_percent": B + ["dealer_sid", "segment_sid", "date", "percent"],
    "dealer_setting": B + ["dealer_sid", "setting_type", "value", "cvalue"],
    "terminal": B + ["code", "dealer_sid", "device_name", "version_code"],
}
JSONB = {"value", "cvalue"}
C = ["dealer_id", "cid", "reg_date", "update_date", "status"]
U = ["reg_user_cid", "edit_user_cid"]
CUR = ["currency_id", "currency_val", "alt_currency_id", "alt_currency_val"]
# Client tables in TableName.clientSide() order, columns as CopyService exports them.
CLIENT_COLS = {
    "dealer_role": C + ["name", "info", "access_to_change_data", "access_to_change_data_with_day", "permissions", "type",
                        "server_id"],
    "dealer_user": C + U + ["name", "login", "pass", "info", "server_id", "roles"],
    "dealer_client": C + U + ["printable_name", "first_name", "last_name", "patronymic", "passport_series",
                              "passport_number", "birthday", "phone", "info", "region_id", "series", "opening_balance",
                              "account_type", "type", "discount_card"] + CUR
                     + ["checked_type", "company_name", "branch", "server_id"],
    "payment_receipt": C + U + ["date", "from_client_cid", "to_client_cid", "type", "amount", "action_type", "info"] + CUR
                       + ["bind_cid", "last_bind", "server_id", "invoice_cid"],
    "invoice_v2": C + U + ["date", "type", "client_cid", "discount_card", "info", "organization_type", "server_id"],
    "invoice_item": C + U + ["invoice_cid", "product_id", "qty", "alt_qty", "actual_qty", "rate", "amount", "income",
                             "action_type"] + CUR + ["bind_cid", "last_bind", "discount_percent", "discount_amount",
                                                     "price_discount", "price_discount_amount", "server_id"],
    "log_history": C + ["date", "terminal_id", "class_name", "exception_msg", "server_id"],
}
T0 = "2024-01-01 00:00:00"
TS = "%Y-%m-%d %H:%M:%S"


def program_version():
    """app-version of default.properties, else App.VERSION."""
    try:
        with open(os.path.join(ROOT, "src/main/resources/default.properties"), encoding="utf-8") as f:
            for line in f:
                key, _, value = line.partition("=")
                if key.strip() == "app-version" and value.strip():
                    return value.strip()
        with open(os.path.join(ROOT, "src/main/java/uz/akfadealer/desktop/app/App.java"), encoding="utf-8") as f:
            return re.search(r'VERSION\s*=\s*"([^"]+)"', f.read()).group(1)
    except (OSError, AttributeError):
        return "1.0.0"


def row(table, sid, *values, status=1):
    return dict(zip(SERVER_COLS[table], (sid, T0, T0, status) + values))


def seed():
    d = 101
    settings = [("MIN_QTY_FOR_BALANCE_BY_PRODUCT", [{"sid": 1, "qty": 10}]),
                ("MAX_QTY_FOR_ORDER_BY_PRODUCT", [{"sid": 1, "qty": 500}]),
                ("CONNECTING_TO_WMS", False),
                ("MAIN_CURRENCY_FOR_INVOICE_TICKET", {"sid": 1, "code": "UZS"}),
                ("MAIN_CURRENCY_FOR_INVOICE", {"sid": 1, "code": "UZS"}),
                ("DEALER_CLIENT_DEBT_LIMIT", []),
                ("MAIN_CURRENCY_FOR_CLIENT_DEBT", "BY_PRODUCT"),
                ("CURRENCY_RATE_BY_INVOICE_DATE_OR_TODAY", "CURRENCY_RATE_TODAY"),
                ("CURRENCY_RATE_BY_PAYMENT_DATE_OR_TODAY", "CURRENCY_RATE_TODAY"),
                ("AMOUNT_ROUNDING_SCALE", 2),
                ("AMOUNT_ROUNDING_MODE", "HALF_EVEN"),
                ("APP_LANGUAGE", "ru"),
                ("PRINTER_FOR_CHECK", "PDF"),
                ("SALES_RECEIPT_FORMAT", "A5")]
    tables = {
        # sid 2 is "SHB": the code compares currency codes with "SHB" and uses sid 2 as that currency.
        "currency": [row("currency", 1, "UZS", "Uzbek sum", True, False),
                     row("currency", 2, "SHB", "Conventional unit (US dollar)", False, True)],
        "currency_rate": [row("currency_rate", 1, 2, 1, 12650, T0)],
        "unit": [row("unit", 1, "Piece", "pcs"), row("unit", 2, "Metre", "m")],
        "segment": [row("segment", 1, "Standard"), row("segment", 2, "Premium")],
        "product_group": [row("product_group", 1, "Profiles", None, "01"),
                          row("product_group", 2, "Accessories", None, "02"),
                          row("product_group", 3, "Window profiles", 1, "01.01")],
        "product": [row("product", 1, "Window profile 60 mm", 3, 1, 2, 1, 6, "ACCESS", 14, 1),
                    row("product", 2, "Door profile 70 mm", 3, 1, 2, 1, 6, "ACCESS", 14, 2),
                    row("product", 3, "Window handle", 2, 1, 1, 1, 1, "NO_ACCESS", 0, 1)],
        "product_rate": [row("product_rate", 1, T0, 1, 12.5, 2, 1), row("product_rate", 2, T0, 2, 15.8, 2, 1),
                         row("product_rate", 3, T0, 3, 2.4, 2, 1)],
        "product_discount": [row("product_discount", 1, T0, "2030-12-31 23:59:59", 1, 10)],
        "price_discount": [row("price_discount", 1, T0, "2030-12-31 23:59:59", 2, 5)],
        "region": [row("region", 1, "Central zone", None, 0), row("region", 2, "Tashkent region", 1, 1),
                   row("region", 3, "Chilanzar district", 2, 2)],
        "serias": [row("serias", 1, "Series A", None), row("serias", 2, "Series A-1", 1)],
        "dealer": [dict(row("dealer", d, "Test Dealer", "D001", 1, 50, program_version(), "ACCESS", T0),
                        blocked=False)],
        "dealer_segment_percent": [row("dealer_segment_percent", 1, d, 1, T0, 5),
                                   row("dealer_segment_percent", 2, d, 2, T0, 8)],
        "dealer_setting": [row("dealer_setting", i + 1, d, t, v, None) for i, (t, v) in enumerate(settings)],
        # a second PC of the dealer, already registered, so that Settings lets this PC be the server computer
        "terminal": [row("terminal", 1, "OFFICE", d, "office", program_version())],
    }
    orders = [{"id": 1, "dealerSid": d, "dealerClientId": 1,
               "items": [{"productId": 1, "quantity": 12}, {"productId": 3, "quantity": 4}]}]
    return {"tables": tables, "client": {t: {} for t in CLIENT_COLS}, "wms": [], "orders": orders}


class Store:
    def __init__(self, data_dir):
        self.lock = threading.Lock()
        self.path = os.path.join(data_dir, "server-state.json") if data_dir else None
        if self.path and os.path.exists(self.path):
            with open(self.path, encoding="utf-8") as f:
                self.data = json.load(f)
        else:
            self.data = seed()
            self.save()

    def save(self):
        if self.path:
            os.makedirs(os.path.dirname(self.path), exist_ok=True)
            with open(self.path + ".tmp", "w", encoding="utf-8") as f:
                json.dump(self.data, f, ensure_ascii=False, indent=1)
            os.replace(self.path + ".tmp", self.path)

    def rows(self, table):
        return self.data["tables"][table]


def now():
    return datetime.now().strftime(TS)


def ms(ts):
    return None if ts is None else int(datetime.strptime(ts, TS).timestamp() * 1000)


def copy_field(value, col):
    """One value in PostgreSQL COPY text format."""
    if value is None:
        return r"\N"
    if col in JSONB:
        value = json.dumps(value, ensure_ascii=False)
    elif isinstance(value, bool):
        return "t" if value else "f"
    return str(value).replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r")


ESCAPES = {"b": "\b", "f": "\f", "n": "\n", "r": "\r", "t": "\t", "v": "\v"}


def copy_value(field):
    if field == r"\N":
        return None

    def unescape(m):
        s = m.group(1)
        if s[0] == "x" and len(s) > 1:
            return chr(int(s[1:], 16))
        if s[0] in "01234567":
            return chr(int(s, 8))
        return ESCAPES.get(s, s)
    return re.sub(r"\\(x[0-9a-fA-F]{1,2}|[0-7]{1,3}|.)", unescape, field)


def base_json(r):
    return {"sid": r["sid"], "created": ms(r["created"]), "updated": ms(r["updated"]), "status": STATUS[r["status"]]}


def terminal_json(t, with_dealer):
    j = dict(base_json(t), code=t["code"], deviceName=t["device_name"], versionCode=t["version_code"])
    if with_dealer:
        j["dealer"] = {"sid": t["dealer_sid"]}
    return j


def dealer_json(d):
    percents = [dict(base_json(p), segment={"sid": p["segment_sid"]}, date=ms(p["date"]), percent=p["percent"])
                for p in store.rows("dealer_segment_percent") if p["dealer_sid"] == d["sid"]]
    return dict(base_json(d), name=d["name"], dealerCode=d["dealer_code"],
                currency={"sid": d["currency_sid"]} if d["currency_sid"] is not None else None,
                limitUnsynced=d["limitunsynced"], appVersion=d["appversion"],
                accessToReturnProduct=d["access_to_return_product"], lastSyncedDate=ms(d["last_synced_date"]),
                terminals=[terminal_json(t, False) for t in store.rows("terminal") if t["dealer_sid"] == d["sid"]],
                dealerSegmentPercents=percents)


def dealer_by(key, value):
    return next((d for d in store.rows("dealer") if value not in (None, "") and d[key] == value), None)


def zip_bytes(entries):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for name, content in entries.items():
            z.writestr(name, content)
    return buf.getvalue()


def multipart(body, boundary):
    parts = {}
    for chunk in body.split(b"--" + boundary)[1:-1]:
        head, _, data = chunk.partition(b"\r\n\r\n")
        m = re.search(rb'name="([^"]*)"', head)
        if m:
            parts[m.group(1).decode()] = data[:-2] if data.endswith(b"\r\n") else data
    return parts


class Handler(BaseHTTPRequestHandler):
    routes = {}

    def do_POST(self):
        url = urlsplit(self.path)
        self.q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        self.body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        route = self.routes.get(url.path)
        if route is None:
            return self.reply(None, "No such endpoint: " + url.path, code=404)
        with store.lock:
            route(self)

    do_GET = do_POST

    def reply(self, obj, msg=None, code=200):
        body = json.dumps({"success": msg is None, "msg": msg, "obj": obj}, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_zip(self, body, headers=()):
        # No Content-Type: the client refuses a zip whose body has a MIME type.
        self.send_response(200)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def dealer(self):
        d = dealer_by("dealer_code", self.headers.get(HEADER))
        if d is None:
            self.reply(None, "Unknown dealer code '%s'" % (self.headers.get(HEADER) or ""))
        return d


def route(path, handler=None):
    def add(fn):
        (handler or Handler).routes[path] = fn
        return fn
    return add


@route("/api/desktop/terminal/firstRegistration")
def first_registration(h):
    code = (h.q.get("dealerCode") or "").strip()
    if not code:
        return h.reply(None, "Dealer code is empty")
    d = dealer_by("dealer_code", code)
    if d is None:
        return h.reply(None, "Dealer with code '%s' is not registered" % code)
    h.reply(dealer_json(d))


@route("/api/desktop/terminal/secondRegistration")
def second_registration(h):
    d = dealer_by("dealer_code", (h.q.get("dealerCode") or "").strip())
    code = (h.q.get("code") or "").strip()
    if d is None or not code:
        return h.reply(None, "Unknown dealer code or empty terminal code")
    terminals = store.rows("terminal")
    t = next((t for t in terminals if t["dealer_sid"] == d["sid"] and t["code"] == code), None)
    if t is None:
        t = row("terminal", max([x["sid"] for x in terminals], default=0) + 1, code, d["sid"], None, None)
        t["created"] = now()
        terminals.append(t)
    t.update(updated=now(), device_name=h.q.get("deviceName"), version_code=h.q.get("appVersion"))
    store.save()
    h.reply(terminal_json(t, True))


@route("/api/desktop/block/change")
def block_change(h):
    d = h.dealer()
    if d:
        if h.q.get("blocked") not in ("true", "false"):
            return h.reply(None, "Parameter 'blocked' must be true or false")
        d["blocked"] = h.q["blocked"] == "true"
        store.save()
        h.reply(True)


@route("/api/desktop/block/check")
def block_check(h):
    d = h.dealer()
    if d:
        h.reply(d["blocked"])


@route("/api/desktop/terminal/terminal-code-v2")
def terminal_code_v2(h):
    d = h.dealer()
    if d is None:
        return
    t = next((t for t in store.rows("terminal") if str(t["sid"]) == h.q.get("terminalId")
              and t["dealer_sid"] == d["sid"] and str(d["sid"]) == h.q.get("dealerId")), None)
    if t is None or not h.q.get("codeV2"):
        return h.reply(None, "Terminal is not found for this dealer, or codeV2 is empty")
    t["code_v2"] = h.q["codeV2"]
    store.save()
    h.reply(True)


def newest_version(d):
    if ARGS.new_version:
        return ARGS.new_version
    path = os.path.join(ARGS.data, "new-version") if ARGS.data else None
    if path and os.path.exists(path):
        with open(path, encoding="utf-8") as f:
            return f.read().strip() or d["appversion"]
    return d["appversion"]


def app_version_json(code):
    return {"releaseDate": STARTED, "versionCode": code, "installer": "updater.jar", "path": "update",
            "zipFile": "dealer-desktop-%s.zip" % code, "launcher": "dealer-desktop.exe"}


@route("/api/desktop/versionUpdate/get")
def version_get(h):
    d = h.dealer()
    if d:
        h.reply(app_version_json(newest_version(d)))


@route("/api/desktop/versionUpdate/download")
def version_download(h):
    d = h.dealer()
    if d is None:
        return
    code = h.q.get("versionCode") or ""
    package = os.path.join(ARGS.data, "versions", code + ".zip") if ARGS.data else None
    if package and re.fullmatch(r"[\w.-]+", code) and os.path.exists(package):
        with open(package, "rb") as f:
            return h.send_zip(f.read())
    if code not in (newest_version(d), d["appversion"]):
        return h.reply(None, "Version '%s' is not available" % code, code=404)
    v = app_version_json(code)
    # Placeholder package: put a real one at <data>/versions/<versionCode>.zip to serve that instead.
    installer = zip_bytes({"META-INF/MANIFEST.MF": "Manifest-Version: 1.0\r\nImplementation-Version: %s\r\n\r\n" % code})
    h.send_zip(zip_bytes({v["installer"]: installer, v["zipFile"]: zip_bytes({"version.txt": code + "\n"})}))


@route("/api/desktop/sync/get")
def sync_get(h):
    d = h.dealer()
    if d is None:
        return
    data_uuid = "%s_%s" % (datetime.now().strftime("%Y%m%d%H%M%S"), uuid.uuid4())
    own = {"dealer": "sid", "dealer_segment_percent": "dealer_sid", "dealer_setting": "dealer_sid",
           "terminal": "dealer_sid"}
    entries = {}
    for table, cols in SERVER_COLS.items():
        if table in ("currency", "currency_rate") and h.q.get("hasCurrency") == "false":
            continue
        rows = [r for r in store.rows(table) if table not in own or r[own[table]] == d["sid"]]
        entries["%s_%s.rxr" % (table, data_uuid)] = "".join(
            "\t".join(copy_field(r[c], c) for c in cols) + "\n" for r in rows)
    body = zip_bytes(entries)
    h.send_zip(body, [("data_file", "data_from_server_%s.zip" % data_uuid), ("data_uuid", data_uuid),
                      ("data_size", str(len(body)))])


@route("/api/desktop/sync/upsert")
def sync_upsert(h):
    d = h.dealer()
    if d is None:
        return
    m = re.search(r'boundary="?([^";]+)"?', h.headers.get("Content-Type", ""))
    parts = multipart(h.body, m.group(1).encode()) if m else {}
    if "uploadFile" not in parts:
        return h.reply(None, "Multipart part 'uploadFile' is missing")
    data_uuid = parts.get("dataUUID", b"").decode()
    result = {}
    try:
        with zipfile.ZipFile(io.BytesIO(parts["uploadFile"])) as z:
            names = {os.path.splitext(os.path.basename(n))[0]: n for n in z.namelist()}
            for table, cols in CLIENT_COLS.items():
                name = names.get("%s_%s" % (table, data_uuid))
                if name is None:
                    continue
                lines = [line for line in z.read(name).decode("utf-8").split("\n") if line and line != "\\."]
                ids = []
                for fields in (line.split("\t") for line in lines):
                    r = dict(zip(cols, map(copy_value, fields)))
                    if len(fields) == len(cols) and r["dealer_id"] == str(d["sid"]) and r["cid"]:
                        store.data["client"][table]["%s:%s" % (d["sid"], r["cid"])] = r
                        ids.append(int(r["cid"]))
                result[table] = {"size": len(lines), "ids": ids}
    except (zipfile.BadZipFile, UnicodeDecodeError, ValueError) as e:
        return h.reply(None, "Upload is not a readable zip of COPY files: %s" % e)
    d["last_synced_date"] = now()
    store.save()
    h.reply(result)


@route("/api/intg/sync/sendInvoiceToWMS")
def send_invoice_to_wms(h):
    d = h.dealer()
    if d is None:
        return
    try:
        invoice = json.loads(h.body or b"null")
    except ValueError:
        invoice = None
    if not isinstance(invoice, dict):
        return h.reply(None, "Body must be an invoice JSON object")
    store.data["wms"].append({"dealerSid": d["sid"], "received": now(), "invoice": invoice})
    store.save()
    h.reply(True)


def b64url(s):
    return base64.urlsafe_b64decode(s + "=" * (-len(s) % 4))


def jwt_dealer(auth):
    """Dealer of a valid HS256 Bearer token signed with the dealer code's bytes, else None."""
    try:
        head, payload, sig = auth[len("Bearer "):].split(".") if auth.startswith("Bearer ") else ("", "", "")
        claims = json.loads(b64url(payload))
        d = dealer_by("sid", claims.get("dealerSid"))
        if d is None or json.loads(b64url(head)).get("alg") != "HS256" or claims.get("exp", 0) < time.time():
            return None
        good = hmac.new(d["dealer_code"].encode(), ("%s.%s" % (head, payload)).encode(), hashlib.sha256).digest()
        return d if hmac.compare_digest(good, b64url(sig)) else None
    except (ValueError, AttributeError, TypeError):
        return None


class SmartHandler(Handler):
    routes = {}

    def dealer(self):
        d = jwt_dealer(self.headers.get("Authorization", ""))
        if d is None:
            self.reply(None, "Missing or invalid token", code=401)
        return d


@route("/api/desktop/order/list", SmartHandler)
def order_list(h):
    d = h.dealer()
    if d is None:
        return
    if h.q.get("dealerId") != str(d["sid"]):
        return h.reply(None, "dealerId does not match the token")
    h.reply([{"id": o["id"], "dealerClientId": o["dealerClientId"]}
             for o in store.data["orders"] if o["dealerSid"] == d["sid"]])


@route("/api/desktop/order-item/getByOrderId", SmartHandler)
def order_items(h):
    d = h.dealer()
    if d is None:
        return
    o = next((o for o in store.data["orders"] if str(o["id"]) == h.q.get("orderId") and o["dealerSid"] == d["sid"]),
             None)
    if o is None:
        return h.reply(None, "Order is not found")
    h.reply(o["items"])


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description="Stand-in for the central server (local runs and tests).")
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--smart-port", type=int, default=8081)
    ap.add_argument("--data", help="directory for server-state.json, new-version and versions/<code>.zip")
    ap.add_argument("--new-version", help="version announced by versionUpdate/get")
    ARGS = ap.parse_args()
    STARTED = int(time.time() * 1000)
    store = Store(ARGS.data)
    api = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    smart = ThreadingHTTPServer(("127.0.0.1", ARGS.smart_port), SmartHandler)
    threading.Thread(target=smart.serve_forever, daemon=True).start()
    print("stand-in server on 127.0.0.1:%d, smart API on 127.0.0.1:%d" % (ARGS.port, ARGS.smart_port), flush=True)
    try:
        api.serve_forever()
    except KeyboardInterrupt:
        pass
