// Stand-in for the Proximity Kit cloud (kit, configuration codes, analytics, Status Kit) on
// 127.0.0.1:$KIT_PORT (1339), built on node's http module alone. Data: kit.json here ("kit" is
// what the kit URL serves; "api_token" and "configuration_codes" say who may have it).
//   GET  /api/kits/1                  the kit, for `Authorization: Token token="<api_token>"`; else 401
//   GET  /api/configurations/<code>   {"api_token", "kit_url"} for a known code; else 404
//   POST /api/analytics               analytics upload (kept)
//   POST /api/status                  Status Kit upload, for the kit's status_token (kept); else 401
//   GET  /received?kind=analytics|status   the kept upload bodies, oldest first; DELETE forgets them
//   GET  /health
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const PORT = Number(process.env.KIT_PORT || 1339);
const BASE = `http://127.0.0.1:${PORT}`;
const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'kit.json'), 'utf8')
  .split('http://127.0.0.1:1339').join(BASE));
const received = { analytics: [], status: [] };

function token(req) {
  const m = /^Token token="(.*)"$/.exec(req.headers.authorization || '');
  return m && m[1];
}

function send(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function keep(kind, wanted, req, res, text) {
  if (wanted && token(req) !== wanted) return send(res, 401, { error: 'bad token' });
  let body;
  try { body = JSON.parse(text); } catch (e) { return send(res, 400, { error: 'not JSON' }); }
  received[kind].push(body);
  send(res, 201, { received: received[kind].length });
}

http.createServer((req, res) => {
  let text = '';
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    const url = new URL(req.url, BASE);
    const p = url.pathname;
    let m;
    if (req.method === 'GET' && p === '/health') return send(res, 200, { ok: true });
    if (req.method === 'GET' && p === '/api/kits/1') {
      return token(req) === data.api_token ? send(res, 200, { kit: data.kit }) : send(res, 401, { error: 'bad token' });
    }
    if (req.method === 'GET' && (m = /^\/api\/configurations\/([^/]+)$/.exec(p))) {
      return data.configuration_codes.includes(decodeURIComponent(m[1]))
        ? send(res, 200, { api_token: data.api_token, kit_url: `${BASE}/api/kits/1` })
        : send(res, 404, { error: 'unknown code' });
    }
    if (req.method === 'POST' && p === '/api/analytics') return keep('analytics', null, req, res, text);
    if (req.method === 'POST' && p === '/api/status') return keep('status', data.kit.status_token, req, res, text);
    if (p === '/received' && received[url.searchParams.get('kind')]) {
      const list = received[url.searchParams.get('kind')];
      if (req.method === 'DELETE') list.length = 0;
      return send(res, 200, list);
    }
    send(res, 404, { error: 'not found' });
  });
}).listen(PORT, '127.0.0.1', () => console.log(`kit-server: up on ${BASE}`));
