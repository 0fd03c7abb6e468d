#!/usr/bin/env python3
# A stand-in for the rank-list server that ULRankList asks (the real one can't be had here): it keeps one
# period of boards in memory and answers each request from what it was sent.
# Start: python3 stubs/rank_server.py [port]   (binds 127.0.0.1, port 8086 as in src/main/assets/sdk_config.json)
import base64
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

boards = {}  # server rank id -> {uid: {"score": number, "data": the JSON text the game reported}}
lock = threading.Lock()


def number(value):
    n = float(value)
    return int(n) if n.is_integer() else n


def board(rank_id):
    return boards.setdefault(int(number(rank_id)), {})


def uid_key(uid):
    return uid if isinstance(uid, str) else json.dumps(uid)


def ranked(players):
    return sorted(players.items(), key=lambda p: (-p[1]["score"], p[0]))  # REVRANGE: highest score first


def record(uid, player, rank):
    return json.dumps({"uid": uid, "score": player["score"], "rank": rank, "data": player["data"]})


def player_info(info):
    players = board(info["rankid"])
    wanted = {uid_key(u) for u in info["uidarry"]}
    return {uid: record(uid, p, i + 1) for i, (uid, p) in enumerate(ranked(players)) if uid in wanted}


def players_by_rank(info):
    first, last = (int(number(r)) for r in info["rankarry"])
    order = ranked(board(info["rankid"]))
    return {uid: record(uid, p, i + 1) for i, (uid, p) in enumerate(order) if first <= i + 1 <= last}


def user_num(info):
    return {str(int(number(r))): len(board(r)) for r in info["rankidarry"]}


def set_players(info):
    players = board(info["rankid"])
    for uid, score, data in zip(info["uidarray"], info["scorearray"], info["dataarray"]):
        players[uid_key(uid)] = {"score": number(score), "data": data}
    return "stored %d" % len(info["uidarray"])


def modify_scores(info):
    players = board(info["rankid"])
    for uid, score in zip(info["uidarry"], info["scorearry"]):
        players.setdefault(uid_key(uid), {"data": "{}"})["score"] = number(score)
    return "modified %d" % min(len(info["uidarry"]), len(info["scorearry"]))


def update_data(body):
    players = board(body["rankId"])
    update = json.loads(base64.b64decode(body["data"]).decode("utf-8"))
    changed = 0
    for uid, data in zip(update["uidArray"], update["dataArray"]):
        if uid_key(uid) in players:
            players[uid_key(uid)]["data"] = data
            changed += 1
    return "updated %d" % changed


SIGNED = {
    "/get/getPlayerInfoByUid": player_info,
    "/get/getPlayerInoByRankid": players_by_rank,
    "/get/getUserNumInRank": user_num,
    "/set/setPlayerInfoWithScoreArray": set_players,
    "/set/modifyScoreByArry": modify_scores,
}


class Handler(BaseHTTPRequestHandler):
    def answer(self, work):
        try:
            with lock:
                reply = {"code": 1, "msg": work()}
        except (KeyError, ValueError, TypeError, AttributeError) as e:
            reply = {"code": 0, "msg": "%s: %s" % (type(e).__name__, e)}
        body = json.dumps(reply).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json;charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.endswith("/getRankInfo"):
            query = parse_qs(url.query)
            rank_id = query["rankId"][0] if "rankId" in query else ""
            return self.answer(lambda: {"rankId": number(rank_id), "userNum": len(board(rank_id))})
        # a signed request: data, the JSON command, comes last and may hold '&' or '=' of its own
        head, sep, data = url.query.partition("data=")
        if not sep or "signkey" not in parse_qs(head):
            return self.send_error(404)
        self.answer(lambda: self.signed(json.loads(unquote(data))))

    @staticmethod
    def signed(command):
        work = SIGNED.get(command.get("cmd"))
        if work is None:
            raise ValueError("unknown cmd %s" % command.get("cmd"))
        return work(command["info"])

    def do_POST(self):
        if urlsplit(self.path).path != "/updateUserData":
            return self.send_error(404)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        self.answer(lambda: update_data(json.loads(body.decode("utf-8"))))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8086
    print("rank server stand-in on 127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
