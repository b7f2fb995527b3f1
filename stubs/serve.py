#!/usr/bin/env python3
"""Stand-in servers for ElreDex, bound to 127.0.0.1 only, working from a data folder that
stubs/make-media.sh made (catalogue.json, guide, playlist, media, posters, release/).

    python3 stubs/serve.py DATA [--media-port 8780 ...]

One process starts one server per service (ports by flag, 0 picks a free one) and prints their
addresses and logins. Python 3 standard library only. Stop it with Ctrl-C.
"""
import argparse, hashlib, html, json, math, os, re, secrets, sys, threading, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = ""         # the data folder
CAT = {}          # catalogue.json
MEDIA = ""        # base URL of the static server, e.g. http://127.0.0.1:8780
TYPES = {".mp4": "video/mp4", ".mkv": "video/x-matroska", ".ts": "video/mp2t", ".m3u8": "application/vnd.apple.mpegurl",
         ".m3u": "audio/x-mpegurl", ".png": "image/png", ".xml": "application/xml", ".gz": "application/gzip",
         ".srt": "application/x-subrip", ".json": "application/json", ".deb": "application/vnd.debian.binary-package"}


class Http(Exception):
    """Ends a request with [code], a JSON [body] and extra [headers]."""
    def __init__(self, code, body=None, headers=()):
        super().__init__(code)
        self.code, self.body, self.headers = code, body if body is not None else {"error": str(code)}, headers


def login(part):
    return CAT["logins"][part]


def by_id(items, item_id):
    return next((i for i in items if str(i["id"]) == str(item_id)), None)


def episodes():
    """Every episode with its series."""
    return [(s, e) for s in CAT["series"] for e in s["episodes"]]


def slug(name):
    return re.sub(r"\W+", ".", name).strip(".")


def media_url(rel):
    return f"{MEDIA}/{urllib.parse.quote(rel)}"


class Base(BaseHTTPRequestHandler):
    """Routing, JSON and file answers shared by every stand-in."""
    part = "base"
    routes = []  # (method, path regex, method name); groups become arguments
    extra_headers = ()

    def log_message(self, fmt, *args):
        print(f"[{self.part}] {fmt % args}", flush=True)

    def do_GET(self):
        self.dispatch("GET")

    def do_HEAD(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        url = urllib.parse.urlsplit(self.path)
        self.q = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        path = urllib.parse.unquote(url.path)
        try:
            for m, rx, name in self.routes:
                match = re.fullmatch(rx, path)
                if match and m == method:
                    return getattr(self, name)(*match.groups())
            raise Http(404, {"error": "not found"})
        except Http as e:
            self.send(e.code, json.dumps(e.body).encode(), "application/json", e.headers)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def body(self):
        try:
            n = int(self.headers.get("Content-Length") or 0)
            value = json.loads(self.rfile.read(n) or b"{}")
            if not isinstance(value, dict):
                raise ValueError
            return value
        except ValueError:
            raise Http(400, {"error": "body is not a JSON object"})

    def send(self, code, data, ctype, headers=()):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in (*self.extra_headers, *headers):
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def send_json(self, value, code=200):
        self.send(code, json.dumps(value).encode(), "application/json")

    def send_html(self, text, code=200):
        self.send(code, f"<!doctype html><meta charset=utf-8><body>{text}</body>".encode(), "text/html; charset=utf-8")

    def redirect(self, url):
        self.send(302, b"", "text/plain", [("Location", url)])

    def send_file(self, path, data=None):
        """A data file (or [data]) with HTTP Range support."""
        if data is None:
            real = os.path.realpath(path)
            if not real.startswith(os.path.realpath(DATA) + os.sep) or not os.path.isfile(real):
                raise Http(404)
            size = os.path.getsize(real)
        else:
            size = len(data)
        start, end, code, headers = 0, size - 1, 200, [("Accept-Ranges", "bytes")]
        rng = self.headers.get("Range")
        if rng:
            m = re.fullmatch(r"bytes=(\d*)-(\d*)", rng.strip())
            if m and m[1]:
                start, end = int(m[1]), min(int(m[2]), size - 1) if m[2] else size - 1
            elif m and m[2]:
                start = max(0, size - int(m[2]))
            if not m or not (m[1] or m[2]) or start >= size or start > end:
                raise Http(416, {"error": "range not satisfiable"}, [("Content-Range", f"bytes */{size}")])
            code = 206
            headers.append(("Content-Range", f"bytes {start}-{end}/{size}"))
        self.send_response(code)
        self.send_header("Content-Type", TYPES.get(os.path.splitext(path)[1].lower(), "application/octet-stream"))
        self.send_header("Content-Length", str(end - start + 1))
        for k, v in (*self.extra_headers, *headers):
            self.send_header(k, v)
        self.end_headers()
        if self.command == "HEAD":
            return
        if data is not None:
            self.wfile.write(data[start:end + 1])
            return
        with open(real, "rb") as f:
            f.seek(start)
            left = end - start + 1
            while left > 0:
                chunk = f.read(min(left, 65536))
                if not chunk:
                    break
                self.wfile.write(chunk)
                left -= len(chunk)

    def send_vod(self, rel):
        """A VOD file of the catalogue; HLS playlists go by redirect to the static server."""
        if rel.endswith(".m3u8"):
            return self.redirect(media_url(rel))
        self.send_file(os.path.join(DATA, rel))

    def live_segments(self, name):
        """(duration, uri) of live/<name>/index.m3u8."""
        try:
            with open(os.path.join(DATA, "live", name, "index.m3u8")) as f:
                lines = [l.strip() for l in f]
        except OSError:
            raise Http(404)
        return [(float(l[8:].split(",")[0]), lines[i + 1]) for i, l in enumerate(lines) if l.startswith("#EXTINF:")]

    def send_live_ts(self, name):
        """live/<name>.ts looped without end at its own bit rate (after a two-second head start)."""
        path = os.path.join(DATA, "live", name + ".ts")
        if not re.fullmatch(r"\w+", name) or not os.path.isfile(path):
            raise Http(404)
        with open(path, "rb") as f:
            data = f.read()
        rate = len(data) / sum(d for d, _ in self.live_segments(name))
        self.send_response(200)
        self.send_header("Content-Type", "video/mp2t")
        self.end_headers()
        if self.command == "HEAD":
            return
        start, sent, chunk = time.monotonic(), 0, 188 * 70
        while True:
            pos = sent % len(data)
            piece = data[pos:pos + chunk]
            self.wfile.write(piece)
            sent += len(piece)
            ahead = (sent - 2 * rate) / rate - (time.monotonic() - start)
            if ahead > 0:
                time.sleep(ahead)

    def send_live_m3u8(self, name):
        """A sliding live playlist over live/<name>/ segments; the loop's wrap is a discontinuity."""
        segs = self.live_segments(name)
        n, avg = len(segs), sum(d for d, _ in segs) / len(segs)
        last = int(time.time() // avg)
        first = last - 3
        out = ["#EXTM3U", "#EXT-X-VERSION:3", f"#EXT-X-TARGETDURATION:{math.ceil(max(d for d, _ in segs))}",
               f"#EXT-X-MEDIA-SEQUENCE:{first}", f"#EXT-X-DISCONTINUITY-SEQUENCE:{first // n}"]
        for k in range(first, last + 1):
            if k % n == 0 and k != first:
                out.append("#EXT-X-DISCONTINUITY")
            d, uri = segs[k % n]
            out += [f"#EXTINF:{d:.3f},", f"{name}/{uri}"]
        self.send(200, ("\n".join(out) + "\n").encode(), TYPES[".m3u8"], [("Cache-Control", "no-cache")])


# ---------------------------------------------------------------------------------------------
# Static files: stands in for the web servers that host M3U playlists, XMLTV guides (also .gz),
# media files, HLS (VOD, two variants; live as a sliding playlist), looping live MPEG-TS, images.
class Static(Base):
    part = "media"
    routes = [("GET", r"/live/(\w+)\.ts", "send_live_ts"), ("GET", r"/live/(\w+)\.m3u8", "send_live_m3u8"),
              ("GET", r"/(.+)", "static")]

    def static(self, rel):
        self.send_file(os.path.join(DATA, rel))


# ---------------------------------------------------------------------------------------------
# Xtream Codes panel: stands in for player_api.php (login, categories, streams, series and
# get_series_info), xmltv.php and the /live|movie|series/<user>/<pass>/<id>.<ext> stream paths.
class Xtream(Base):
    part = "xtream"
    routes = [("GET", r"/player_api\.php", "api"), ("GET", r"/xmltv\.php", "xmltv"),
              ("GET", r"/(live|movie|series)/([^/]+)/([^/]+)/(\d+)\.(\w+)", "stream")]

    @staticmethod
    def ok(user, password):
        return user == login("xtream")["username"] and password == login("xtream")["password"]

    def api(self):
        ok = self.ok(self.q.get("username"), self.q.get("password"))
        action = self.q.get("action")
        if action is None:
            info = {"auth": 1 if ok else 0}
            if ok:
                info.update(username=login("xtream")["username"], password=login("xtream")["password"], status="Active",
                            exp_date=str(CAT["created"] + 365 * 86400), is_trial="0", active_cons="0",
                            created_at=str(CAT["created"]), max_connections="1", allowed_output_formats=["m3u8", "ts"])
            server = {"url": "127.0.0.1", "port": str(self.server.server_port), "server_protocol": "http",
                      "timezone": "Europe/Berlin", "timestamp_now": int(time.time()),
                      "time_now": time.strftime("%Y-%m-%d %H:%M:%S")}
            return self.send_json({"user_info": info, "server_info": server})
        if not ok:
            raise Http(401, {"user_info": {"auth": 0}})
        only = self.q.get("category_id")
        keep = lambda items: [i for i in items if only is None or i["category"] == only]
        kinds = {"get_live_categories": "live", "get_vod_categories": "movie", "get_series_categories": "series"}
        if action in kinds:
            return self.send_json([{"category_id": c["id"], "category_name": c["name"], "parent_id": 0}
                                   for c in CAT["categories"][kinds[action]]])
        if action == "get_live_streams":
            return self.send_json([{
                "num": c["num"], "name": c["name"], "stream_type": "live", "stream_id": c["id"],
                "stream_icon": media_url(c["logo"]), "epg_channel_id": c["epg_id"], "added": str(CAT["created"]),
                "category_id": c["category"], "custom_sid": "", "tv_archive": 0, "direct_source": "",
                "tv_archive_duration": 0} for c in keep(CAT["channels"])])
        if action == "get_vod_streams":
            return self.send_json([{
                "num": n + 1, "name": m["name"], "stream_type": "movie", "stream_id": m["id"],
                "stream_icon": media_url(m["poster"]), "rating": str(m["rating"]), "rating_5based": m["rating"] / 2,
                "added": str(CAT["created"]), "category_id": m["category"], "container_extension": m["ext"],
                "custom_sid": "", "direct_source": ""} for n, m in enumerate(keep(CAT["movies"]))])
        if action == "get_series":
            return self.send_json([self.series_info(n, s) for n, s in enumerate(keep(CAT["series"]))])
        if action == "get_series_info":
            s = by_id(CAT["series"], self.q.get("series_id"))
            if s is None:
                raise Http(404, {"error": "unknown series_id"})
            seasons = sorted({e["season"] for e in s["episodes"]})
            return self.send_json({
                "seasons": [{"season_number": n, "name": f"Season {n}",
                             "episode_count": sum(e["season"] == n for e in s["episodes"])} for n in seasons],
                "info": self.series_info(0, s),
                "episodes": {str(n): [{
                    "id": str(e["id"]), "episode_num": e["episode"], "title": e["title"], "season": e["season"],
                    "container_extension": e["ext"], "custom_sid": "", "added": str(CAT["created"]), "direct_source": "",
                    "info": {"plot": e["plot"], "duration_secs": e["duration"],
                             "duration": time.strftime("%H:%M:%S", time.gmtime(e["duration"])),
                             "movie_image": media_url(s["poster"])}}
                    for e in s["episodes"] if e["season"] == n] for n in seasons}})
        raise Http(400, {"error": f"unknown action {action}"})

    @staticmethod
    def series_info(n, s):
        return {"num": n + 1, "name": s["name"], "series_id": s["id"], "cover": media_url(s["poster"]), "plot": s["plot"],
                "cast": "", "director": "", "genre": s["genre"], "releaseDate": f"{s['year']}-01-01",
                "last_modified": str(CAT["created"]), "rating": str(s["rating"]), "rating_5based": s["rating"] / 2,
                "backdrop_path": [], "youtube_trailer": "", "episode_run_time": "15", "category_id": s["category"]}

    def xmltv(self):
        if not self.ok(self.q.get("username"), self.q.get("password")):
            raise Http(401)
        self.send_file(os.path.join(DATA, "guide.xml"))

    def stream(self, kind, user, password, item_id, ext):
        if not self.ok(user, password):
            raise Http(401)
        if kind == "live":
            c = by_id(CAT["channels"], item_id) or {}
            if ext == "m3u8" and c:
                return self.redirect(media_url(f"live/{c['live']}.m3u8"))
            return self.send_live_ts(c["live"]) if ext == "ts" and c else self.send_json({"error": "unknown"}, 404)
        item = by_id(CAT["movies"], item_id) if kind == "movie" else next((e for _, e in episodes() if e["id"] == int(item_id)), None)
        if item is None:
            raise Http(404)
        self.send_vod(item["file"])


# ---------------------------------------------------------------------------------------------
# Plex Media Server: stands in for /identity, /library/sections, /library/sections/<key>/all,
# /library/metadata/<key>/allLeaves, thumbs and /library/parts files, with X-Plex-Token (header or query).
class Plex(Base):
    part = "plex"
    routes = [("GET", r"/identity", "identity"), ("GET", r"/library/sections", "sections"),
              ("GET", r"/library/sections/(\w+)/all", "section_all"), ("GET", r"/library/metadata/(\d+)/allLeaves", "leaves"),
              ("GET", r"/library/metadata/(\d+)/thumb(?:/\d+)?", "thumb"), ("GET", r"/library/parts/(\d+)/file\.\w+", "part_file")]
    SECTIONS = [{"key": "1", "type": "movie", "title": "Movies"}, {"key": "2", "type": "show", "title": "TV Shows"}]

    def dispatch(self, method):
        token = self.headers.get("X-Plex-Token") or urllib.parse.parse_qs(urllib.parse.urlsplit(self.path).query).get("X-Plex-Token", [None])[0]
        if token != login("plex")["token"]:
            return self.send(401, b"<html><h1>401 Unauthorized</h1></html>", "text/html")
        super().dispatch(method)

    def container(self, **fields):
        self.send_json({"MediaContainer": {"size": len(fields.get("Metadata", fields.get("Directory", []))), **fields}})

    def identity(self):
        mid = hashlib.sha1(os.path.realpath(DATA).encode()).hexdigest()
        self.container(claimed=True, machineIdentifier=mid, version="1.40.0.0-standin")

    def sections(self):
        self.container(Directory=[{**s, "agent": "tv.plex.agents.none", "scanner": "Plex Video Files Scanner"} for s in self.SECTIONS])

    def section_all(self, key):
        if key == "1":
            return self.container(Metadata=[self.item(m, "movie") for m in CAT["movies"]])
        if key == "2":
            return self.container(Metadata=[self.item(s, "show") for s in CAT["series"]])
        raise Http(404)

    def leaves(self, key):
        s = by_id(CAT["series"], key)
        if s is None:
            raise Http(404)
        self.container(Metadata=[self.item(e, "episode", s) for e in s["episodes"]])

    def item(self, i, kind, show=None):
        m = {"ratingKey": str(i["id"]), "key": f"/library/metadata/{i['id']}", "type": kind, "addedAt": CAT["created"],
             "summary": i["plot"], "thumb": f"/library/metadata/{i['id']}/thumb/{CAT['created']}"}
        if kind == "episode":
            m.update(title=i["title"], grandparentTitle=show["name"], grandparentRatingKey=str(show["id"]),
                     parentIndex=i["season"], index=i["episode"])
        else:
            m.update(title=i["name"], year=i["year"], rating=i["rating"], Genre=[{"tag": i["genre"]}])
        if kind == "show":
            m.update(leafCount=len(i["episodes"]), childCount=len({e["season"] for e in i["episodes"]}))
        else:
            ms = i["duration"] * 1000
            m.update(duration=ms, Media=[{"id": i["id"], "duration": ms, "container": i["ext"], "Part": [{
                "id": i["id"], "key": f"/library/parts/{i['id']}/file.{i['ext']}", "duration": ms, "container": i["ext"],
                "file": i["file"]}]}])
        return m

    def find(self, key):
        return by_id(CAT["movies"], key) or by_id(CAT["series"], key) or next((e for _, e in episodes() if str(e["id"]) == key), None)

    def thumb(self, key):
        item = self.find(key)
        if item is None:
            raise Http(404)
        poster = item.get("poster") or next(s["poster"] for s, e in episodes() if e is item)
        self.send_file(os.path.join(DATA, poster))

    def part_file(self, key):
        item = self.find(key)
        if item is None or "file" not in item:
            raise Http(404)
        self.send_vod(item["file"])


# ---------------------------------------------------------------------------------------------
# Jellyfin / Emby ("MediaBrowser"): stands in for /Users/AuthenticateByName, /Users/<id>/Items,
# /Shows/<id>/Episodes, /Videos/<id>/stream.<ext> and /Items/<id>/Images/Primary.
class MediaBrowser(Base):
    part = "jellyfin"
    routes = [("POST", r"/Users/AuthenticateByName", "authenticate"), ("GET", r"/Users/(\w+)/Items", "items"),
              ("GET", r"/Shows/(\w+)/Episodes", "episodes"), ("GET", r"/Videos/(\w+)/stream(?:\.\w+)?", "stream"),
              ("GET", r"/Items/(\w+)/Images/Primary", "image")]
    tokens = set()

    @staticmethod
    def guid(kind, item_id):
        return hashlib.md5(f"{kind}:{item_id}".encode()).hexdigest()

    def lookup(self, guid):
        for kind, items in (("Movie", CAT["movies"]), ("Series", CAT["series"]), ("Episode", [e for _, e in episodes()])):
            for i in items:
                if self.guid(kind, i["id"]) == guid:
                    return kind, i
        raise Http(404, {"error": "unknown item"})

    def check_token(self):
        auth = self.headers.get("X-Emby-Authorization", "") + self.headers.get("Authorization", "")
        token = self.headers.get("X-Emby-Token") or self.headers.get("X-MediaBrowser-Token") or self.q.get("api_key") \
            or (re.search(r'Token="([^"]+)"', auth) or [None, None])[1]
        if token not in self.tokens:
            raise Http(401, {"error": "invalid token"})

    def authenticate(self):
        header = self.headers.get("X-Emby-Authorization") or self.headers.get("Authorization") or ""
        if not header.startswith(("MediaBrowser", "Emby")):
            raise Http(400, {"error": "X-Emby-Authorization with the client's details is required"})
        b = self.body()
        lg = login("mediabrowser")
        if b.get("Username") != lg["username"] or b.get("Pw") != lg["password"]:
            raise Http(401, {"error": "Invalid username or password"})
        token = secrets.token_hex(16)
        self.tokens.add(token)
        device = (re.search(r'DeviceId="([^"]*)"', header) or [None, ""])[1]
        self.send_json({"User": {"Name": lg["username"], "Id": lg["user_id"], "ServerId": self.server_id(), "HasPassword": True},
                        "SessionInfo": {"UserId": lg["user_id"], "DeviceId": device}, "AccessToken": token,
                        "ServerId": self.server_id()})

    def server_id(self):
        return hashlib.md5(os.path.realpath(DATA).encode()).hexdigest()

    def listing(self, items):
        self.send_json({"Items": items, "TotalRecordCount": len(items), "StartIndex": 0})

    def items(self, user_id):
        self.check_token()
        if user_id != login("mediabrowser")["user_id"]:
            raise Http(404, {"error": "unknown user"})
        types = {t.strip().lower() for t in self.q.get("IncludeItemTypes", "Movie,Series").split(",")}
        out = [self.item("Movie", m) for m in CAT["movies"]] if "movie" in types else []
        out += [self.item("Series", s) for s in CAT["series"]] if "series" in types else []
        out += [self.item("Episode", e, s) for s, e in episodes()] if "episode" in types else []
        self.listing(out)

    def episodes(self, series_guid):
        self.check_token()
        kind, s = self.lookup(series_guid)
        if kind != "Series":
            raise Http(404, {"error": "not a series"})
        self.listing([self.item("Episode", e, s) for e in s["episodes"]])

    def item(self, kind, i, series=None):
        guid = self.guid(kind, i["id"])
        out = {"Id": guid, "Type": kind, "ServerId": self.server_id(), "Overview": i["plot"], "IsFolder": kind == "Series",
               "ImageTags": {"Primary": hashlib.md5((guid + str(CAT["created"])).encode()).hexdigest()}}
        if kind == "Episode":
            out.update(Name=i["title"], SeriesName=series["name"], SeriesId=self.guid("Series", series["id"]),
                       ParentIndexNumber=i["season"], IndexNumber=i["episode"])
        else:
            out.update(Name=i["name"], ProductionYear=i["year"], Genres=[i["genre"]], CommunityRating=i["rating"])
        if kind != "Series":
            ticks = i["duration"] * 10_000_000
            out.update(RunTimeTicks=ticks, Container=i["ext"], MediaSources=[
                {"Id": guid, "Container": i["ext"], "Path": i["file"], "Protocol": "File", "RunTimeTicks": ticks}])
        return out

    def stream(self, guid):
        self.check_token()
        kind, i = self.lookup(guid)
        if kind == "Series":
            raise Http(404, {"error": "a series has no stream"})
        self.send_vod(i["file"])

    def image(self, guid):
        self.check_token()
        kind, i = self.lookup(guid)
        poster = i.get("poster") or next(s["poster"] for s, e in episodes() if e is i)
        self.send_file(os.path.join(DATA, poster))


# ---------------------------------------------------------------------------------------------
# Stremio add-on: stands in for manifest.json, /catalog/<type>/<id>[/skip=N].json, /meta/<type>/<id>.json
# and /stream/<type>/<id>.json (episode ids "tt…:season:episode"); streams point at the static server.
class Stremio(Base):
    part = "stremio"
    routes = [("GET", r"/manifest\.json", "manifest"), ("GET", r"/catalog/(movie|series)/([^/]+?)(?:/([^/]+))?\.json", "catalog"),
              ("GET", r"/meta/(movie|series)/([^/]+)\.json", "meta"), ("GET", r"/stream/(movie|series)/([^/]+)\.json", "stream")]
    extra_headers = (("Access-Control-Allow-Origin", "*"),)
    CATALOGS = {"movie": "standin-movies", "series": "standin-series"}
    PAGE = 2  # small pages, so that paging is used with the few titles there are

    def manifest(self):
        self.send_json({"id": "org.elredex.standin", "version": "1.0.0", "name": "ElreDex stand-in add-on",
                        "description": "Titles of the local stand-in catalogue.", "types": ["movie", "series"],
                        "idPrefixes": ["tt"], "resources": ["catalog", {"name": "meta", "types": ["movie", "series"]}, "stream"],
                        "catalogs": [{"type": t, "id": i, "name": f"Stand-in {t.title()}", "extra": [{"name": "skip"}, {"name": "genre"}]}
                                     for t, i in self.CATALOGS.items()]})

    @staticmethod
    def items(kind):
        return CAT["movies"] if kind == "movie" else CAT["series"]

    def preview(self, kind, i):
        return {"id": i["imdb"], "type": kind, "name": i["name"], "poster": media_url(i["poster"]), "genres": [i["genre"]],
                "releaseInfo": str(i["year"]), "description": i["plot"], "imdbRating": str(i["rating"])}

    def catalog(self, kind, cat_id, extra):
        if self.CATALOGS[kind] != cat_id:
            raise Http(404, {"err": "unknown catalog"})
        extras = dict(urllib.parse.parse_qsl(extra or ""))
        items = [i for i in self.items(kind) if extras.get("genre") in (None, i["genre"])]
        skip = int(extras.get("skip", "0")) if extras.get("skip", "0").isdigit() else 0
        self.send_json({"metas": [self.preview(kind, i) for i in items[skip:skip + self.PAGE]]})

    def meta(self, kind, imdb):
        i = next((i for i in self.items(kind) if i["imdb"] == imdb), None)
        if i is None:
            raise Http(404, {"err": "unknown id"})
        meta = self.preview(kind, i)
        if kind == "series":
            meta["videos"] = [{"id": f"{imdb}:{e['season']}:{e['episode']}", "title": e["title"], "season": e["season"],
                               "episode": e["episode"], "overview": e["plot"], "thumbnail": media_url(i["poster"]),
                               "released": time.strftime("%Y-%m-%dT00:00:00.000Z", time.gmtime(CAT["created"]))}
                              for e in i["episodes"]]
        self.send_json({"meta": meta})

    def stream(self, kind, video_id):
        if kind == "movie":
            item = next((m for m in CAT["movies"] if m["imdb"] == video_id), None)
        else:
            imdb, _, rest = video_id.partition(":")
            item = next((e for s, e in episodes() if s["imdb"] == imdb and rest == f"{e['season']}:{e['episode']}"), None)
        if item is None:
            raise Http(404, {"err": "unknown id"})
        self.send_json({"streams": [{"name": "Stand-in", "title": f"{item['ext'].upper()} · local", "url": media_url(item["file"]),
                                     "behaviorHints": {"notWebReady": True, "proxyHeaders": {
                                         "request": {"User-Agent": "ElreDex-Standin/1.0", "Referer": MEDIA + "/"}}}}]})


# ---------------------------------------------------------------------------------------------
# Trakt API v2: stands in for oauth/device/code, oauth/device/token (authorized once the user
# enters the code on this server's /activate page), oauth/token (refresh) and scrobble/<action>.
class Trakt(Base):
    part = "trakt"
    routes = [("POST", r"/oauth/device/code", "device_code"), ("POST", r"/oauth/device/token", "device_token"),
              ("POST", r"/oauth/token", "refresh"), ("POST", r"/scrobble/(start|pause|stop)", "scrobble"),
              ("GET", r"/activate", "activate")]
    devices, tokens, stops, lock = {}, {}, {}, threading.Lock()
    INTERVAL, EXPIRES = 5, 600

    def app(self, body):
        if self.headers.get("trakt-api-version") != "2" or self.headers.get("trakt-api-key") != login("trakt")["client_id"]:
            raise Http(403, {"error": "invalid API key or version"})
        if "client_secret" in body and body["client_secret"] != login("trakt")["client_secret"]:
            raise Http(401, {"error": "invalid_client"})

    def device_code(self):
        body = self.body()
        self.app(body)
        if body.get("client_id") != login("trakt")["client_id"]:
            raise Http(401, {"error": "invalid_client"})
        code, user = secrets.token_hex(32), secrets.token_hex(4).upper()
        with self.lock:
            self.devices[code] = {"user": user, "until": time.time() + self.EXPIRES, "polled": 0, "state": "pending"}
        self.send_json({"device_code": code, "user_code": user, "verification_url": f"http://127.0.0.1:{self.server.server_port}/activate",
                        "expires_in": self.EXPIRES, "interval": self.INTERVAL})

    def activate(self):
        code = self.q.get("code", "").strip().upper().replace("-", "")
        if not code:
            return self.send_html("<h1>Stand-in Trakt: activate a device</h1><form>Code: <input name=code autofocus> "
                                  "<button name=answer value=yes>Yes</button> <button name=answer value=no>No</button></form>")
        with self.lock:
            d = next((d for d in self.devices.values() if d["user"] == code and d["until"] > time.time()), None)
            if d is None or d["state"] != "pending":
                return self.send_html(f"<p>Code {html.escape(code)} is unknown, expired or already used.</p>", 404)
            d["state"] = "denied" if self.q.get("answer") == "no" else "approved"
        self.send_html(f"<p>Device {d['state']}. You can go back to ElreDex.</p>")

    def issue(self):
        access, refresh = secrets.token_hex(32), secrets.token_hex(32)
        self.tokens[access] = refresh
        return {"access_token": access, "token_type": "bearer", "expires_in": 7776000, "refresh_token": refresh,
                "scope": "public", "created_at": int(time.time())}

    def device_token(self):
        body = self.body()
        self.app(body)
        with self.lock:
            d = self.devices.get(body.get("code"))
            if d is None:
                raise Http(404, {})
            now, last = time.time(), d["polled"]
            d["polled"] = now
            if d["state"] == "used":
                raise Http(409, {})
            if d["until"] < now:
                raise Http(410, {})
            if d["state"] == "denied":
                raise Http(418, {})
            if now - last < self.INTERVAL - 1:
                raise Http(429, {})
            if d["state"] == "pending":
                raise Http(400, {})
            d["state"] = "used"
            token = self.issue()
        self.send_json(token)

    def refresh(self):
        body = self.body()
        self.app(body)
        with self.lock:
            old = next((a for a, r in self.tokens.items() if r == body.get("refresh_token")), None)
            if old is None or body.get("grant_type") != "refresh_token":
                raise Http(401, {"error": "invalid_grant"})
            del self.tokens[old]
            token = self.issue()
        self.send_json(token)

    def scrobble(self, action):
        body = self.body()
        self.app(body)
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer ") or auth[7:] not in self.tokens:
            raise Http(401, {"error": "invalid token"})
        progress = body.get("progress")
        if not isinstance(progress, (int, float)):
            raise Http(422, {"error": "progress missing"})
        key, answer = self.match(body)
        with self.lock:
            if action == "stop":
                if time.time() - self.stops.get(key, 0) < 3600:
                    raise Http(409, {"watched_at": time.strftime("%Y-%m-%dT%H:%M:%S.000Z", time.gmtime(self.stops[key]))})
                self.stops[key] = time.time()
        done = "scrobble" if action == "stop" and progress >= 80 else ("pause" if action == "stop" else action)
        self.send_json({"id": int(time.time() * 1000) % 10**9, "action": done, "progress": progress,
                        "sharing": {"twitter": False, "tumblr": False}, **answer}, 201)

    def match(self, body):
        """The catalogue title [body] names, by ids or by title (and year); 404 when none."""
        def same(i, m):
            ids = m.get("ids") or {}
            if ids.get("imdb") or ids.get("tmdb"):
                return ids.get("imdb") == i["imdb"] or ids.get("tmdb") == i["tmdb"]
            return str(m.get("title", "")).lower() == i["name"].lower() and m.get("year") in (None, i["year"])
        ids = lambda i: {"ids": {"trakt": i["id"], "slug": re.sub(r"\W+", "-", i["name"].lower()), "imdb": i["imdb"], "tmdb": i["tmdb"]}}
        if "movie" in body:
            m = next((m for m in CAT["movies"] if same(m, body["movie"])), None)
            if m:
                return f"movie:{m['id']}", {"movie": {"title": m["name"], "year": m["year"], **ids(m)}}
        elif "show" in body and "episode" in body:
            s = next((s for s in CAT["series"] if same(s, body["show"])), None)
            ep = body["episode"]
            e = s and next((e for e in s["episodes"] if (e["season"], e["episode"]) == (ep.get("season"), ep.get("number"))), None)
            if e:
                return f"episode:{e['id']}", {"show": {"title": s["name"], "year": s["year"], **ids(s)},
                                              "episode": {"season": e["season"], "number": e["episode"], "title": e["title"]}}
        raise Http(404, {"error": "item not found"})


# ---------------------------------------------------------------------------------------------
# OpenSubtitles REST API v1: stands in for /api/v1/subtitles (search), /api/v1/login and
# /api/v1/download (with a download quota), and serves the generated .srt behind the link it gives.
class OpenSubtitles(Base):
    part = "opensubtitles"
    routes = [("GET", r"/api/v1/subtitles", "search"), ("POST", r"/api/v1/login", "login"),
              ("POST", r"/api/v1/download", "download"), ("GET", r"/download/(\w+)/[^/]+\.srt", "file")]
    LANGS = ["en", "de"]
    QUOTA = {False: 5, True: 20}  # downloads per run without and with a login
    tokens, used, links, lock = set(), {}, {}, threading.Lock()

    def key(self):
        if self.headers.get("Api-Key") != login("opensubtitles")["api_key"]:
            raise Http(401, {"message": "Invalid API key", "status": 401})

    @staticmethod
    def titles():
        """(id, display name, duration) of every movie and episode."""
        return [(m["id"], f"{m['name']} ({m['year']})", m["duration"]) for m in CAT["movies"]] + \
               [(e["id"], f"{s['name']} S{e['season']:02}E{e['episode']:02} {e['title']}", e["duration"]) for s, e in episodes()]

    def search(self):
        self.key()
        words = self.q.get("query", "").lower().split()
        if not words:
            raise Http(400, {"message": "query is required", "status": 400})
        wanted = [l for l in self.q.get("languages", "").split(",") if l] or self.LANGS
        data = []
        for item_id, name, _ in self.titles():
            if all(w in name.lower() for w in words):
                for lang in (l for l in self.LANGS if l in wanted):
                    fid = item_id * 100 + self.LANGS.index(lang) + 1
                    data.append({"id": str(fid), "type": "subtitle", "attributes": {
                        "subtitle_id": str(fid), "language": lang, "download_count": (item_id * 37 + fid) % 900 + 10,
                        "hearing_impaired": lang == "en", "release": slug(name) + ".StandIn",
                        "feature_details": {"title": name},
                        "files": [{"file_id": fid, "cd_number": 1, "file_name": f"{slug(name)}.{lang}.srt"}]}})
        self.send_json({"total_pages": 1, "total_count": len(data), "per_page": 60, "page": 1, "data": data})

    def login(self):
        self.key()
        b = self.body()
        lg = login("opensubtitles")
        if b.get("username") != lg["username"] or b.get("password") != lg["password"]:
            raise Http(401, {"message": "Error, invalid username/password", "status": 401})
        token = secrets.token_hex(24)
        self.tokens.add(token)
        self.send_json({"user": {"allowed_downloads": self.QUOTA[True], "level": "Sub leecher", "user_id": 1, "vip": False},
                        "token": token, "status": 200})

    def download(self):
        self.key()
        auth = self.headers.get("Authorization")
        if auth is not None and auth.removeprefix("Bearer ") not in self.tokens:
            raise Http(401, {"message": "invalid token", "status": 401})
        fid = self.body().get("file_id")
        item = next((t for t in self.titles() if isinstance(fid, int) and t[0] == fid // 100), None)
        if item is None or not 1 <= fid % 100 <= len(self.LANGS):
            raise Http(404, {"message": "Invalid file_id", "status": 404})
        who, quota = (auth or "anonymous"), self.QUOTA[auth is not None]
        with self.lock:
            if self.used.get(who, 0) >= quota:
                raise Http(406, {"message": f"You have downloaded your allowed {quota} subtitles for 24h", "requests": quota, "remaining": 0})
            self.used[who] = self.used.get(who, 0) + 1
            link = secrets.token_hex(12)
            self.links[link] = (fid, time.time() + 3 * 3600)
        lang = self.LANGS[fid % 100 - 1]
        name = f"{slug(item[1])}.{lang}.srt"
        self.send_json({"link": f"http://127.0.0.1:{self.server.server_port}/download/{link}/{name}", "file_name": name,
                        "requests": self.used[who], "remaining": quota - self.used[who], "message": "stand-in download"})

    def file(self, link):
        fid, until = self.links.get(link, (0, 0))
        if until < time.time():
            raise Http(404, {"message": "link expired or unknown"})
        _, name, duration = next(t for t in self.titles() if t[0] == fid // 100)
        text = "Zeile {n} von {t}" if self.LANGS[fid % 100 - 1] == "de" else "Line {n} of {t}"
        cue = lambda s: time.strftime("%H:%M:%S", time.gmtime(s)) + ",000"
        srt = "".join(f"{n + 1}\n{cue(s)} --> {cue(s + 4)}\n{text.format(n=n + 1, t=name)}\n\n" for n, s in enumerate(range(0, duration, 5)))
        self.send(200, srt.encode(), TYPES[".srt"])


# ---------------------------------------------------------------------------------------------
# Release API (GitHub Releases REST form): stands in for /repos/example-owner/ElreDex/releases/latest,
# the release page and the asset downloads from the release folder, with a SHA256SUMS made at start.
class Release(Base):
    part = "release"
    routes = [("GET", r"/repos/example-owner/ElreDex/releases/latest", "latest"),
              ("GET", r"/releases/tag/([^/]+)", "page"), ("GET", r"/download/([^/]+)/([^/]+)", "asset")]
    folder, tag, sums = "", "", b""

    @classmethod
    def load(cls, folder, tag):
        cls.folder, cls.tag = folder, tag
        lines = []
        for name in cls.names():
            with open(os.path.join(folder, name), "rb") as f:
                lines.append(f"{hashlib.sha256(f.read()).hexdigest()}  {name}\n")
        cls.sums = "".join(lines).encode()

    @classmethod
    def names(cls):
        return sorted(n for n in os.listdir(cls.folder) if n != "notes.md" and os.path.isfile(os.path.join(cls.folder, n)))

    def base(self):
        return f"http://127.0.0.1:{self.server.server_port}"

    def latest(self):
        notes = os.path.join(self.folder, "notes.md")
        body = open(notes).read() if os.path.isfile(notes) else ""
        assets = [(n, os.path.getsize(os.path.join(self.folder, n))) for n in self.names()] + [("SHA256SUMS", len(self.sums))]
        self.send_json({"tag_name": self.tag, "name": f"ElreDex {self.tag.lstrip('vV')}", "body": body, "draft": False,
                        "prerelease": "-" in self.tag, "html_url": f"{self.base()}/releases/tag/{self.tag}",
                        "published_at": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(os.path.getmtime(self.folder))),
                        "assets": [{"name": n, "size": s, "content_type": TYPES.get(os.path.splitext(n)[1], "application/octet-stream"),
                                    "browser_download_url": f"{self.base()}/download/{self.tag}/{n}"} for n, s in assets]})

    def page(self, tag):
        if tag != self.tag:
            raise Http(404)
        links = "".join(f'<li><a href="/download/{tag}/{n}">{html.escape(n)}</a>' for n in self.names() + ["SHA256SUMS"])
        self.send_html(f"<h1>ElreDex {html.escape(tag)}</h1><ul>{links}</ul>")

    def asset(self, tag, name):
        if tag != self.tag or (name != "SHA256SUMS" and name not in self.names()):
            raise Http(404)
        self.send_file(name, self.sums) if name == "SHA256SUMS" else self.send_file(os.path.join(self.folder, name))


PARTS = [("media", Static, 8780), ("xtream", Xtream, 8781), ("plex", Plex, 8782), ("jellyfin", MediaBrowser, 8783),
         ("stremio", Stremio, 8784), ("trakt", Trakt, 8785), ("opensubtitles", OpenSubtitles, 8786), ("release", Release, 8787)]


def main():
    global DATA, CAT, MEDIA
    ap = argparse.ArgumentParser(description="ElreDex stand-in servers on 127.0.0.1")
    ap.add_argument("data", help="folder made by stubs/make-media.sh")
    for name, _, port in PARTS:
        ap.add_argument(f"--{name}-port", type=int, default=port)
    ap.add_argument("--release-dir", help="release assets (default DATA/release)")
    ap.add_argument("--release-tag", default="v99.0.0")
    a = ap.parse_args()
    DATA = os.path.abspath(a.data)
    with open(os.path.join(DATA, "catalogue.json")) as f:
        CAT = json.load(f)
    release_dir = a.release_dir or os.path.join(DATA, "release")
    os.makedirs(release_dir, exist_ok=True)
    Release.load(release_dir, a.release_tag)
    servers = {}
    for name, cls, _ in PARTS:
        servers[name] = ThreadingHTTPServer(("127.0.0.1", getattr(a, f"{name}_port")), cls)
        threading.Thread(target=servers[name].serve_forever, daemon=True).start()
    url = {n: f"http://127.0.0.1:{s.server_port}" for n, s in servers.items()}
    MEDIA = url["media"]
    lg = CAT["logins"]
    print(f"""ElreDex stand-ins serving {DATA}
  static files   {url['media']}/playlist.m3u  {url['media']}/guide.xml(.gz)  live: /live/a.ts /live/a.m3u8
  Xtream         {url['xtream']}  user {lg['xtream']['username']}  password {lg['xtream']['password']}
  Plex           {url['plex']}  token {lg['plex']['token']}
  Jellyfin/Emby  {url['jellyfin']}  user {lg['mediabrowser']['username']}  password {lg['mediabrowser']['password']}
  Stremio        {url['stremio']}/manifest.json
  Trakt          -Dc0re.traktApi={url['trakt']}/  client id {lg['trakt']['client_id']}  secret {lg['trakt']['client_secret']}
  OpenSubtitles  -Dc0re.openSubtitlesApi={url['opensubtitles']}/api/v1/  API key {lg['opensubtitles']['api_key']}  user {lg['opensubtitles']['username']}  password {lg['opensubtitles']['password']}
  Release        -Dc0re.updateApi={url['release']}  tag {a.release_tag}  assets {Release.names() or 'none'} from {release_dir}""", flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        for s in servers.values():
            s.shutdown()


if __name__ == "__main__":
    main()
