// Stand-in for the delivery backend: sign-in, log-out and the signed-in user's trips, on loopback.
// Sessions live in memory and travel in the connect.sid cookie; users and trips come from data.json.
// Run: node stubs/backend/backend.js   (PORT sets the port, 3000 by default)
const http = require('http');
const crypto = require('crypto');
const data = require('./data.json');

const sessions = new Map(); // connect.sid -> user

function sessionOf(req) {
  const match = /(?:^|;\s*)connect\.sid=([^;]+)/.exec(req.headers.cookie || '');
  return match ? match[1] : null;
}

function send(res, status, body, headers = {}) {
  res.writeHead(status, { 'Content-Type': 'application/json', ...headers });
  res.end(body === undefined ? '' : JSON.stringify(body));
}

const server = http.createServer((req, res) => {
  let raw = '';
  req.on('data', (chunk) => (raw += chunk));
  req.on('end', () => {
    const sid = sessionOf(req);
    const route = `${req.method} ${req.url.split('?')[0]}`;
    if (route === 'POST /v1/mobile/auth/login') {
      let body = {};
      try { body = JSON.parse(raw || '{}'); } catch (e) { return send(res, 400, { error: 'invalid JSON' }); }
      const user = data.users.find((u) => u.email === body.email && u.password === body.password);
      if (!user) return send(res, 401, { error: 'invalid credentials' });
      const newSid = crypto.randomUUID();
      sessions.set(newSid, user);
      return send(res, 200, { name: user.name, image: user.image }, { 'Set-Cookie': `connect.sid=${newSid}; Path=/; HttpOnly` });
    }
    if (route === 'POST /v1/mobile/auth/logout') {
      if (!sessions.delete(sid)) return send(res, 401, { error: 'no session' });
      return send(res, 204);
    }
    if (route === 'GET /v1/mobile/trips') {
      const user = sessions.get(sid);
      if (!user) return send(res, 401, { error: 'no session' });
      return send(res, 200, { trips: user.trips });
    }
    send(res, 404, { error: 'not found' });
  });
});

server.listen(Number(process.env.PORT || 3000), '127.0.0.1', () =>
  console.log(`backend stand-in on http://127.0.0.1:${server.address().port}`));
