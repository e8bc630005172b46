#!/usr/bin/env python3
"""Stand-in for the store, purchase and tracking servers and the WeChat Pay and QQ wallet order servers,
which can't be had here.

Usage: python3 stubs/server.py PORT   (listens on 127.0.0.1 only)
Point the settings at it:
  fenvabex.store.url       http://127.0.0.1:PORT/store/get_product
  fenvabex.purchase.url    http://127.0.0.1:PORT/purchase/
  fenvabex.track.url       http://127.0.0.1:PORT/track/v2
  fenvabex.track.debug.url http://127.0.0.1:PORT/log_entry
  fenvabex.wxpay.url       http://127.0.0.1:PORT/
  fenvabex.qpay.url        http://127.0.0.1:PORT/

store:    POST get_product answers the products in stubs/products.json.
purchase: POST wx_order | qpay_order | alipay_order places an order for a known product_code;
          POST wx_query | qpay_query | alipay_query answers rt 0 only for an order marked paid.
          This is a billing stand-in: nothing but a caller's own POST paid {"order_no": ...} marks
          an order paid. It holds no merchant keys, so the signs in its orders are digests, not
          the wallets' signatures.
wallets:  POST pay/unifiedorder, sandboxnew/pay/unifiedorder (WeChat) and
          cgi-bin/pay/qpay_unified_order.cgi (QQ) take a client-placed order as XML and record it under
          its out_trade_no, with attach as the product, for wx_query / qpay_query; unpaid until POST paid.
          POST sandboxnew/pay/getsignkey answers a sandbox_signkey.
tracking: every POST under /track/ or /log_entry is answered 200 and printed with its sign header.
GET /received answers what arrived so far, as a JSON list.
"""
import base64
import hashlib
import hmac
import json
import os
import sys
import threading
import time
import uuid
import xml.etree.ElementTree as ElementTree
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'products.json'), encoding='utf-8') as f:
    PRODUCTS = {p['product_code']: p for p in json.load(f)}
KEY = 'stand-in-key'
orders = {}
WALLET_PATHS = ('/pay/unifiedorder', '/sandboxnew/pay/unifiedorder', '/sandboxnew/pay/getsignkey',
                '/cgi-bin/pay/qpay_unified_order.cgi')
received = []
lock = threading.Lock()


def tencent_sign(params):
    text = '&'.join(f'{k}={params[k]}' for k in sorted(params) if params[k]) + '&key=' + KEY
    return hashlib.md5(text.encode()).hexdigest().upper()


def order_object(way, product, order_no):
    now = int(time.time())
    nonce = uuid.uuid4().hex[:16]
    if way == 'wx':
        order = {'appid': 'YOUR_WXPAY_APP_ID', 'partnerid': 'YOUR_WXPAY_MCH_ID', 'prepayid': 'wx' + order_no,
                 'package': 'Sign=WXPay', 'noncestr': nonce, 'timestamp': str(now)}
        order['sign'] = tencent_sign(order)
    elif way == 'qpay':
        order = {'appId': 'YOUR_QQPAY_APP_ID', 'nonce': nonce, 'tokenId': 'qq' + order_no,
                 'bargainorId': 'YOUR_QQPAY_MCH_ID', 'pubAcc': '', 'pubAccHint': '', 'timeStamp': now,
                 'sigType': 'HMAC-SHA1'}
        text = '&'.join(f'{k}={order[k]}' for k in ('appId', 'bargainorId', 'nonce', 'pubAcc', 'tokenId'))
        order['sig'] = base64.b64encode(hmac.new((KEY + '&').encode(), text.encode(), 'sha1').digest()).decode()
    else:
        biz = {'body': product['description'], 'subject': product['product_name'], 'out_trade_no': order_no,
               'total_amount': '%.2f' % (product['price'] / 100), 'product_code': 'QUICK_MSECURITY_PAY'}
        order = {'app_id': 'YOUR_APP_ID', 'method': 'alipay.trade.app.pay', 'version': '1.0', 'charset': 'utf-8',
                 'sign_type': 'RSA2', 'biz_content': json.dumps(biz, ensure_ascii=False), 'notify_url': 'com.a.b',
                 'timestamp': time.strftime('%Y-%m-%d %H:%M:%S')}
        text = '&'.join(f'{k}={order[k]}' for k in sorted(order))
        order['sign'] = base64.b64encode(hashlib.sha256((text + KEY).encode()).digest()).decode()
    return order


def purchase(name, body):
    way, _, action = name.rpartition('_')
    if name == 'paid':
        with lock:
            if body.get('order_no') not in orders:
                return {'rt': 1, 'msg': 'unknown order'}
            orders[body['order_no']]['paid'] = True
        return {'rt': 0}
    if way not in ('wx', 'qpay', 'alipay'):
        return None
    if action == 'order':
        product = PRODUCTS.get(body.get('product_code'))
        if product is None:
            return {'rt': 2, 'msg': 'unknown product'}
        order_no = time.strftime('%Y%m%d%H%M%S') + uuid.uuid4().hex[:8]
        with lock:
            orders[order_no] = {'way': way, 'product_code': product['product_code'], 'paid': False}
        return {'rt': 0, 'order_no': order_no, 'order': order_object(way, product, order_no)}
    if action == 'query':
        with lock:
            order = orders.get(body.get('order_no'))
            if order and order['paid'] and order['way'] == way:
                return {'rt': 0, 'order_no': body['order_no'], 'product_code': order['product_code']}
        return {'rt': 1, 'msg': 'unpaid'}
    return None


def wallet(path, text):
    try:
        request = {e.tag: e.text or '' for e in ElementTree.fromstring(text)}
    except ElementTree.ParseError:
        request = {}
    if path == '/sandboxnew/pay/getsignkey':
        key = hashlib.md5((request.get('mch_id', '') + KEY).encode()).hexdigest()
        answer = {'return_code': 'SUCCESS', 'sandbox_signkey': key}
    elif not all(request.get(k) for k in ('appid', 'mch_id', 'out_trade_no', 'attach')):
        answer = {'return_code': 'FAIL', 'return_msg': 'appid,mch_id,out_trade_no,attach_are_required'}
    else:
        way = 'qpay' if path.endswith('.cgi') else 'wx'
        with lock:
            orders[request['out_trade_no']] = {'way': way, 'product_code': request['attach'], 'paid': False}
        answer = {'return_code': 'SUCCESS', 'result_code': 'SUCCESS', 'appid': request['appid'],
                  'mch_id': request['mch_id'], 'nonce_str': uuid.uuid4().hex[:16],
                  'prepay_id': way + request['out_trade_no']}
    # One line, nothing between the elements, no empty element: the SDK's parser needs all three.
    return '<xml>' + ''.join(f'<{k}>{v}</{k}>' for k, v in answer.items()) + '</xml>'


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, data):
        xml = isinstance(data, str)
        raw = (data if xml else json.dumps(data, ensure_ascii=False)).encode()
        self.send_response(code)
        self.send_header('Content-Type', ('text/xml' if xml else 'application/json') + '; charset=utf-8')
        self.send_header('Content-Length', str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        if self.path == '/received':
            with lock:
                self.answer(200, list(received))
        else:
            self.answer(404, {'rt': 404})

    def do_POST(self):
        text = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8', 'replace')
        with lock:
            received.append({'path': self.path, 'sign': self.headers.get('sign'), 'body': text})
        if self.path.startswith('/track/') or self.path.startswith('/log_entry'):
            print(f'tracking {self.path} sign={self.headers.get("sign")} {text}', flush=True)
            self.answer(200, {'rt': 0})
            return
        if self.path in WALLET_PATHS:
            result = wallet(self.path, text)
            print(f'{self.path} {text} -> {result}', flush=True)
            self.answer(200, result)
            return
        try:
            body = json.loads(text or '{}')
        except ValueError:
            self.answer(400, {'rt': 400, 'msg': 'body is not JSON'})
            return
        if self.path == '/store/get_product':
            result = {'rt': 0, 'products': list(PRODUCTS.values())}
        elif self.path.startswith('/purchase/'):
            result = purchase(self.path[len('/purchase/'):], body)
        else:
            result = None
        if result is None:
            self.answer(404, {'rt': 404})
        else:
            print(f'{self.path} {text} -> {json.dumps(result, ensure_ascii=False)}', flush=True)
            self.answer(200, result)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    print(f'stand-in servers on http://127.0.0.1:{sys.argv[1]}', flush=True)
    server.serve_forever()
