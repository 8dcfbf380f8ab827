// Stand-in for the dispatch server, which can't be had here: a socket.io 4 server on this machine for the
// app's Socketio. It prints what drivers send, answers "Ubic" with a route computed from the coordinates, and
// sends every line typed on its standard input, "<event> <payload>", to every connected driver.
// Start: node stubs/servidor.js (port from the app's "url" string, or PORT).
const fs = require('fs');
const path = require('path');
const readline = require('readline');
const { Server } = require('socket.io');

const strings = fs.readFileSync(path.join(__dirname, '../src/main/res/values/strings.xml'), 'utf8');
const puerto = Number(process.env.PORT || strings.match(/name="url">[^<]*:(\d+)/)[1]);
const KMH = 30; // the set speed that gives "Tiempo", in minutes

// Great-circle distance in km.
function distancia(lat1, lon1, lat2, lon2) {
  const rad = (g) => (g * Math.PI) / 180;
  const a = Math.sin(rad(lat2 - lat1) / 2) ** 2
    + Math.cos(rad(lat1)) * Math.cos(rad(lat2)) * Math.sin(rad(lon2 - lon1) / 2) ** 2;
  return 2 * 6371 * Math.asin(Math.sqrt(a));
}

const io = new Server(puerto, { path: '/socket/general' });
io.on('connection', (socket) => {
  console.log(`conectado auth=${socket.handshake.headers.auth}`);
  socket.on('disconnect', () => console.log('desconectado'));
  socket.onAny((evento, datos) => console.log(`${evento} ${JSON.stringify(datos)}`));
  socket.on('Ubic', (u, responde) => {
    const destino = u.LatD !== undefined && u.LonD !== undefined;
    const km = destino ? distancia(u.Lat, u.Lon, u.LatD, u.LonD) : 0;
    responde({
      Ruta: `${u.Lat},${u.Lon} -> ${destino ? `${u.LatD},${u.LonD}` : 'sin destino'}`,
      Dist: km.toFixed(3),
      Tiempo: Math.round((km / KMH) * 60),
    });
  });
});

readline.createInterface({ input: process.stdin }).on('line', (linea) => {
  const [, evento, texto] = linea.match(/^(\S+) ?(.*)$/) || [];
  if (!evento) return;
  let datos;
  try {
    datos = JSON.parse(texto);
  } catch (e) {
    datos = texto;
  }
  io.emit(evento, datos);
});
console.log(`escuchando ${puerto}`);
