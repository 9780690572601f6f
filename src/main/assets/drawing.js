// Stand-in for the whiteboard page's drawing script, which can't be had here.
// Defines what WhiteboardView calls: canvas, drawSnapshot(json), renderPointer(json), json2svg(json).
(function () {
  var el = document.createElement('canvas');
  el.id = 'wb-drawing';
  el.width = window.innerWidth;
  el.height = window.innerHeight;
  el.style.cssText = 'position:absolute;left:0;top:0;pointer-events:none;z-index:1000';
  document.body.appendChild(el);
  window.canvas = new fabric.StaticCanvas(el);
  window.wbPointer = null;
})();

function drawSnapshot(json) {
  canvas.clear();
  if (json) canvas.loadFromJSON(json, canvas.renderAll.bind(canvas));
}

function renderPointer(json) {
  if (wbPointer) canvas.remove(wbPointer);
  wbPointer = null;
  if (!json || json.x === undefined) return;
  wbPointer = new fabric.Circle({left: json.x, top: json.y, radius: 6, fill: 'red', originX: 'center', originY: 'center'});
  canvas.add(wbPointer);
}

function json2svg(json) {
  var c = new fabric.StaticCanvas(null, {width: canvas.getWidth(), height: canvas.getHeight()});
  var svg = '';
  c.loadFromJSON(json, function () { svg = c.toSVG(); });
  return svg;
}
