// Stand-in for the operator's panel, which can't be had here: a small HTTP server on 127.0.0.1
// that answers each path the app calls from the users, servers and app config in data.json,
// computed from the request. It also answers the public-address lookup, and has three admin
// paths of its own (approve a pairing code, ask a kill, revoke a user's tokens).
// Usage: node stubs/panel/server.js PORT (0 picks a free port; the address is printed).
'use strict';
const http = require('http');
const crypto = require('crypto');
const data = require('./data.json');

const tokens = new Map();       // token -> user
const peers = new Map();        // public key -> peer address
const pairings = new Map();     // code -> { device, expiresAt, user }
const connections = new Map();  // user id -> open connection id
const kills = new Set();        // user ids asked to disconnect
const stored = { device_info: [], speed_test: [], heartbeat: [], diagnostic_report: [] };
let nextConnection = 1;
let nextDiagnostic = 1;

const send = (res, status, body) => {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
};
const userNamed = (name) => data.users.find((u) => u.username === name);
const serverWith = (id) => data.servers.find((s) => s.id === Number(id));
const isKey = (text) => typeof text === 'string' && Buffer.from(text, 'base64').length === 32 &&
  Buffer.from(text, 'base64').toString('base64') === text;
const newToken = (user) => {
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, user);
  return token;
};

// Each handler gets (body, user, query, req) and returns [status, reply]. Paths listed in
// `open` need no token; every other /api/ path needs a known Bearer token.
const open = new Set(['/api/app_config.php', '/api/login.php', '/api/pair_start.php', '/api/pair_status.php',
  '/api/debug_log.php']);
const routes = {
  '/api/app_config.php': () => [200, data.app_config],
  '/api/login.php': (b) => {
    if (!b.username || !b.password) return [400, { error: 'missing_field' }];
    const user = userNamed(b.username);
    if (!user || user.password !== b.password) return [401, { error: 'invalid_credentials' }];
    return [200, { token: newToken(user), user_id: user.id, username: user.username }];
  },
  '/api/servers.php': () => [200, {
    servers: data.servers.map(({ id, name, country, city, hostname, vpn_port, protocol, is_streaming, flag, is_favorite }) =>
      ({ id, name, country, city, hostname, vpn_port, protocol, is_streaming, flag, is_favorite })),
  }],
  '/api/wireguard.php': (b) => {
    const server = serverWith(b.server_id);
    if (!server) return [400, { error: 'unknown_server' }];
    if (!isKey(b.pubkey)) return [400, { error: 'invalid_pubkey' }];
    if (!peers.has(b.pubkey)) peers.set(b.pubkey, data.peer_pool + (peers.size + 2));
    return [200, {
      region_id: server.region_id, region_name: server.region_name, endpoint_ip: server.endpoint_ip,
      endpoint_hostname: server.hostname, peer_ip: peers.get(b.pubkey), server_key: server.server_key,
      server_port: server.vpn_port, dns_server: data.dns_server,
    }];
  },
  '/api/connect.php': (b, user) => {
    if (!serverWith(b.server_id)) return [404, { error: 'unknown_server' }];
    const id = nextConnection++;
    connections.set(user.id, id);
    return [200, { connection_id: id }];
  },
  '/api/disconnect.php': (b, user) => {
    const ended = connections.get(user.id) || null;
    connections.delete(user.id);
    return [200, { ok: true, connection_id: ended }];
  },
  '/api/profile.php': (b, user, query) => {
    const server = serverWith(query.get('server_id'));
    if (!server) return [404, { error: 'unknown_server' }];
    const ovpn = `client\ndev tun\nproto udp\nremote ${server.hostname} ${server.vpn_port}\nauth-user-pass\n`;
    return [200, { ovpn, tcp_ovpn: null, strong_ovpn: null, vpn_username: user.vpn_username, vpn_password: user.vpn_password }];
  },
  '/api/pair_start.php': (b) => {
    const code = crypto.randomBytes(3).toString('hex').toUpperCase();
    pairings.set(code, { device: b.device_uuid, expiresAt: Date.now() + 600000, user: null });
    return [200, { code, expires_in_seconds: 600 }];
  },
  '/api/pair_status.php': (b) => {
    const pairing = pairings.get(b.code);
    if (!pairing) return [404, { error: 'unknown_code' }];
    if (pairing.user) {
      pairings.delete(b.code);
      return [200, { status: 'approved', token: newToken(pairing.user), user_id: pairing.user.id, username: pairing.user.username }];
    }
    return [200, { status: Date.now() > pairing.expiresAt ? 'expired' : 'pending' }];
  },
  '/api/heartbeat.php': (b, user) => {
    stored.heartbeat.push({ user: user.id, ...b });
    const kill = kills.delete(user.id);
    return [200, { ok: true, kill_requested: kill }];
  },
  '/api/pia_health.php': (b, user) => [200, {
    ok: true, status: 'healthy', account_label: user.account_label, failed_over: false,
    message: `Service healthy for ${user.username}.`,
  }],
  '/api/device_info.php': (b, user) => { stored.device_info.push({ user: user.id, ...b }); return [200, { ok: true }]; },
  '/api/speed_test.php': (b, user) => { stored.speed_test.push({ user: user.id, ...b }); return [200, { ok: true }]; },
  '/api/diagnostic_report.php': (b, user) => {
    const id = nextDiagnostic++;
    stored.diagnostic_report.push({ id, user: user.id, ...b });
    return [200, { ok: true, diagnostic_id: id }];
  },
  '/api/debug_log.php': (b) => {
    console.log(`debug ${b.device_id} ${b.event}: ${b.message}`);
    return [200, { ok: true }];
  },
  '/ip': (b, user, query, req) => [200, { ip: req.socket.remoteAddress.replace(/^::ffff:/, '') }],
  '/admin/approve': (b) => {
    const pairing = pairings.get(b.code);
    const user = userNamed(b.username);
    if (!pairing || !user) return [404, { error: 'unknown_code_or_user' }];
    pairing.user = user;
    return [200, { ok: true }];
  },
  '/admin/kill': (b) => {
    const user = userNamed(b.username);
    if (!user) return [404, { error: 'unknown_user' }];
    kills.add(user.id);
    return [200, { ok: true }];
  },
  '/admin/revoke': (b) => {
    let revoked = 0;
    for (const [token, user] of tokens) if (user.username === b.username) { tokens.delete(token); revoked++; }
    return [200, { ok: true, revoked }];
  },
};

const server = http.createServer((req, res) => {
  let text = '';
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    const url = new URL(req.url, 'http://panel');
    const handler = routes[url.pathname];
    if (!handler) return send(res, 404, { error: 'not_found' });
    let body = {};
    try {
      if (text && (req.headers['content-type'] || '').startsWith('application/x-www-form-urlencoded')) {
        body = Object.fromEntries(new URLSearchParams(text));
      } else if (text) {
        body = JSON.parse(text);
      }
    } catch (e) {
      return send(res, 400, { error: 'bad_json' });
    }
    let user = null;
    if (url.pathname.startsWith('/api/') && !open.has(url.pathname)) {
      const match = /^Bearer (.+)$/.exec(req.headers.authorization || '');
      user = match && tokens.get(match[1]);
      if (!user) return send(res, 401, { error: 'invalid_token' });
    }
    const [status, reply] = handler(body, user, url.searchParams, req);
    send(res, status, reply);
  });
});

server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => {
  console.log(`panel stand-in listening on http://127.0.0.1:${server.address().port}`);
});
