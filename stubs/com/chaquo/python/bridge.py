# Stand-in for Chaquopy's runtime (see Python.java): the python3 child process. Each line on
# stdin is a request, answered in its own thread by one JSON line; the modules' own prints go to
# stderr so that stdout carries answers alone.
import importlib
import json
import os
import sys
import threading

answers = sys.stdout
sys.stdout = sys.stderr
objects = []
lock = threading.Lock()


def handle(request):
    try:
        if "module" in request:
            result = importlib.import_module(request["module"])
        else:
            result = getattr(objects[request["obj"]], request["attr"])(*request["args"])
        answer = {}
        if result is not None:
            with lock:
                objects.append(result)
                answer = {"obj": len(objects) - 1, "bool": bool(result), "str": str(result)}
    except Exception as e:
        answer = {"error": f"{type(e).__name__}: {e}"}
    answer["id"] = request["id"]
    with lock:
        answers.write(json.dumps(answer) + "\n")
        answers.flush()


for line in sys.stdin:
    threading.Thread(target=handle, args=(json.loads(line),), daemon=True).start()
os._exit(0)
