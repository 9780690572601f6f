// Stand-in for the whiteboard page's command relay, which can't be had here.
// Defines socket_onCommandHandler(command, arg) that WhiteboardView calls and hands the
// command to the material page's Presentation object.
function socket_onCommandHandler(command, arg) {
  switch (command) {
    case 'next': Presentation.Next(); break;
    case 'prev': Presentation.Prev(); break;
    case 'jump': Presentation.GoToSlide(arg); break;
    case 'sync':
      var to = JSON.parse(arg);
      Presentation.GoToSlide(to.slide, to.step);
      break;
  }
}
