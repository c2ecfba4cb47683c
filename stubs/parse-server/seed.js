// Seeds the stand-in Parse backend for a fresh start, with the master key: the config the app reads
// (config.json) and the objects of seed.json, class by class in file order. In seed.json a value "@key"
// points at the object seeded with that "key", {"days": n} is a date n days from now, {"file": name}
// uploads seed/<name> as a Parse file, and {"latitude", "longitude"} is a GeoPoint. Run by stubs/backend.
const fs = require('fs');
const path = require('path');

const url = process.env.PARSE_URL || 'http://127.0.0.1:1337/parse';
const now = Date.now(); // one moment for the whole seed: equal day offsets give equal dates
const keys = { 'X-Parse-Application-Id': 'hfresistancenetwork', 'X-Parse-Master-Key': 'hfresistancenetwork-master-key' };

async function call(method, route, body, type = 'application/json') {
  const response = await fetch(`${url}/${route}`, {
    method, headers: { ...keys, 'Content-Type': type }, body: type === 'application/json' ? JSON.stringify(body) : body,
  });
  const answer = await response.json();
  if (!response.ok) throw new Error(`${method} ${route}: ${JSON.stringify(answer)}`);
  return answer;
}

async function value(v, seeded) {
  if (typeof v === 'string' && v.startsWith('@')) return { __type: 'Pointer', ...seeded[v.slice(1)] };
  if (v && v.days !== undefined) return { __type: 'Date', iso: new Date(now + v.days * 86400000).toISOString() };
  if (v && v.file) {
    const file = await call('POST', `files/${v.file}`, fs.readFileSync(path.join(__dirname, 'seed', v.file)), 'image/png');
    return { __type: 'File', name: file.name };
  }
  if (v && v.latitude !== undefined) return { __type: 'GeoPoint', ...v };
  return v;
}

(async () => {
  await call('PUT', 'config', { params: JSON.parse(fs.readFileSync(path.join(__dirname, 'config.json'))) });
  const seeded = {};
  for (const [className, objects] of Object.entries(JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'))))) {
    for (const { key, ...fields } of objects) {
      const body = {};
      for (const [name, v] of Object.entries(fields)) body[name] = await value(v, seeded);
      const { objectId } = await call('POST', `classes/${className}`, body);
      if (key) seeded[key] = { className, objectId };
    }
  }
})().catch((e) => { console.error(e.message); process.exit(1); });
